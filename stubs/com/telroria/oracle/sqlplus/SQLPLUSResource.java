/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: the resource
 * that loads a file's text, in the encoding load option when one is given, into one SQLPLUSFile.
 */
package com.telroria.oracle.sqlplus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.xtext.resource.XtextResource;

public class SQLPLUSResource extends ResourceImpl {

    public SQLPLUSResource(URI uri) {
        super(uri);
    }

    @Override
    protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
        byte[] bytes = inputStream.readAllBytes();
        Object encoding = options == null ? null : options.get(XtextResource.OPTION_ENCODING);
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding.toString());
        getContents().add(new SQLPLUSFile(new String(bytes, charset), bytes.length));
    }
}
