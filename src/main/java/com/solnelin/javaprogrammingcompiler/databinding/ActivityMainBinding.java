/*
 * Binding for the main layout: it finds the code editor once, and setting the model variable
 * schedules a rebind that copies the model's language and code into the editor.
 */
package com.solnelin.javaprogrammingcompiler.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.github.ahmadaghazadeh.editor.widget.CodeEditor;
import com.solnelin.javaprogrammingcompiler.CodeModel;
import com.solnelin.javaprogrammingcompiler.R;

// binding of layout activity_main
public class ActivityMainBinding extends ViewDataBinding {
    // variable id of the code model
    public static final int MODEL = 1;
    public final CodeEditor editor;
    private CodeModel model;

    public ActivityMainBinding(View root) {
        super(root);
        editor = root.findViewById(R.id.editor);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Other ids return false and leave the model unchanged.
        if (variableId != MODEL) return false;
        model = (CodeModel) value;
        requestRebind();
        return true;
    }

    @Override
    protected void executeBindings() {
        // A rebind before any model is set changes nothing.
        if (model == null) return;
        editor.setLanguage(model.getLanguage());
        editor.setText(model.getCode(), 1);
    }
}
