/*
 * Immutable pair of source text and language name; ActivityMainBinding copies both into the code
 * editor when it rebinds.
 */
package com.solnelin.javaprogrammingcompiler;

public class CodeModel {
    private final String code;
    private final String language;

    public CodeModel(String code, String language) {
        this.code = code;
        this.language = language;
    }

    public String getCode() {
        return code;
    }

    public String getLanguage() {
        return language;
    }
}
