// Stand-in for the CodeEditor widget (not served): the editor's text field. Syntax highlight colours Java
// keywords; the current line is marked; Enter keeps the previous line's indentation; code completion offers
// the Java keywords that match the word being typed; an opened bracket is closed.
package com.github.ahmadaghazadeh.editor.processor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextProcessor extends MultiAutoCompleteTextView {
    static final String[] KEYWORDS = {"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char",
            "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "false", "final",
            "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface",
            "long", "native", "new", "null", "package", "private", "protected", "public", "return", "short",
            "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
            "true", "try", "void", "volatile", "while"};
    private static final Pattern KEYWORD = Pattern.compile("\\b(" + String.join("|", KEYWORDS) + ")\\b");
    private static final int KEYWORD_COLOR = Color.rgb(0, 0, 192);

    private final Paint lineHighlight = new Paint();
    private final Rect lineBounds = new Rect();
    private String language;
    private boolean syntaxHighlight, highlightCurrentLine, indentLine, insertBrackets;
    private boolean editing;
    private String pendingInsert;
    private int pendingAt, pendingCursor;

    public TextProcessor(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setGravity(Gravity.TOP | Gravity.START);
        setTypeface(Typeface.MONOSPACE);
        lineHighlight.setColor(Color.argb(40, 255, 200, 0));
        setTokenizer(new Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                while (cursor > 0 && Character.isJavaIdentifierPart(text.charAt(cursor - 1))) cursor--;
                return cursor;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                while (cursor < text.length() && Character.isJavaIdentifierPart(text.charAt(cursor))) cursor++;
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                return text;
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editing || count != 1) return;
                char c = s.charAt(start);
                pendingAt = start + 1;
                if (c == '\n' && indentLine) {
                    int i = s.toString().lastIndexOf('\n', start - 1) + 1, end = i;
                    while (end < start && (s.charAt(end) == ' ' || s.charAt(end) == '\t')) end++;
                    pendingInsert = s.subSequence(i, end).toString();
                    pendingCursor = pendingAt + pendingInsert.length();
                } else if (insertBrackets && "([{".indexOf(c) >= 0) {
                    pendingInsert = String.valueOf(")]}".charAt("([{".indexOf(c)));
                    pendingCursor = pendingAt;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editing) return;
                editing = true;
                if (pendingInsert != null) {
                    s.insert(pendingAt, pendingInsert);
                    setSelection(pendingCursor);
                    pendingInsert = null;
                }
                highlight(s);
                editing = false;
            }
        });
    }

    public void setLanguage(String language) {
        this.language = language;
        highlight(getText());
    }

    public void setSyntaxHighlight(boolean syntaxHighlight) {
        this.syntaxHighlight = syntaxHighlight;
        highlight(getText());
    }

    public void setHighlightCurrentLine(boolean highlightCurrentLine) {
        this.highlightCurrentLine = highlightCurrentLine;
        invalidate();
    }

    public void setIndentLine(boolean indentLine) {
        this.indentLine = indentLine;
    }

    public void setCodeCompletion(boolean codeCompletion) {
        setAdapter(codeCompletion
                ? new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, KEYWORDS) : null);
    }

    public void setInsertBrackets(boolean insertBrackets) {
        this.insertBrackets = insertBrackets;
    }

    private void highlight(Editable text) {
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        if (!syntaxHighlight || !"java".equals(language)) return;
        Matcher m = KEYWORD.matcher(text);
        while (m.find()) {
            text.setSpan(new ForegroundColorSpan(KEYWORD_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (highlightCurrentLine && getLayout() != null) {
            getLineBounds(getLayout().getLineForOffset(Math.max(getSelectionStart(), 0)), lineBounds);
            canvas.drawRect(getScrollX(), lineBounds.top, getScrollX() + getWidth(), lineBounds.bottom, lineHighlight);
        }
        super.onDraw(canvas);
    }
}
