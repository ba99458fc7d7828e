// Stand-in for the CodeEditor widget (not served): a code editor around one text field, the TextProcessor,
// which does the editing features; this view passes on the text, the language and the syntax highlight.
package com.github.ahmadaghazadeh.editor.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.github.ahmadaghazadeh.editor.processor.TextProcessor;

public class CodeEditor extends FrameLayout {
    public interface OnTextChange {
        void onTextChange(String text);
    }

    private final TextProcessor textProcessor;
    private OnTextChange onTextChange;

    public CodeEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        textProcessor = new TextProcessor(context);
        addView(textProcessor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textProcessor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onTextChange != null) onTextChange.onTextChange(s.toString());
            }
        });
    }

    public String getText() {
        return textProcessor.getText().toString();
    }

    // the whole text is replaced; flag is the callers' constant (1) and changes nothing here
    public void setText(String text, int flag) {
        textProcessor.setText(text);
    }

    public void setOnTextChange(OnTextChange onTextChange) {
        this.onTextChange = onTextChange;
    }

    public void setLanguage(String language) {
        textProcessor.setLanguage(language);
    }

    public void setSyntaxHighlight(boolean syntaxHighlight) {
        textProcessor.setSyntaxHighlight(syntaxHighlight);
    }

    public TextProcessor getTextProcessor() {
        return textProcessor;
    }
}
