/*
 * An EditText subclass that adds no behaviour; its two constructors pass the context and XML
 * attributes to EditText so it can be created in code or inflated from a layout.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 聊天输入框
 */
public class EditTextView extends EditText {

    public EditTextView(Context context) {
        super(context);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
