package com.telroria.tvdcc.process;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A predicate for file names that tests whether the given file name matches a
 * provided regex pattern.
 * 
 * The pattern is automatically prepended with a ".*" string.
 */
public class RegexFileFilter implements Predicate<String> {
    private final Pattern pattern;
    
    public RegexFileFilter(String regex) {
        this.pattern = Pattern.compile(".*" + regex);
    }

    @Override
    public boolean test(String s) {
        // matches() needs the whole name to match, so the leading ".*" makes the regex a suffix
        // match, e.g. "\\.sql" accepts "dir/a.sql".
        return pattern.matcher(s).matches();
    }
}
