/*
 * Stand-in for Oracle's XQJ data source: hands every call on to Saxon's XQJ data source.
 */
package oracle.xml.xquery;

import net.sf.saxon.xqj.SaxonXQDataSource;

public class OXQDataSource extends SaxonXQDataSource {
}
