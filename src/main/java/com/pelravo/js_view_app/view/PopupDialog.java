/*
 * A modal two-button dialog with a title and a message, where both button clicks go to one
 * replaceable listener. The constructor inflates the layout and wires the buttons. Callers then
 * set texts through the resource-id setters, set the listener, and tell the buttons apart by the
 * clicked view's id.
 */
package com.pelravo.js_view_app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelravo.js_view_app.R;

/**
 * 弹框：标题、内容、左右两个按钮（右按钮 id 为 btn_right），点击任一按钮回调同一个监听。
 */
public class PopupDialog extends Dialog {
    public static final String TAG = "PopupDialog";
    public final TextView mTitle;
    public final TextView mContent;
    public final Button mLeftBtn;
    public final Button mRightBtn;
    public View.OnClickListener mOnBtnClickListener;

    public PopupDialog(Context context) {
        super(context);
        // Must run before setContentView, since a window feature cannot be requested once content
        // is added; the layout's tv_title view takes the place of the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jsv_popup_dialog);
        // The back key and outside touches do not dismiss it, and nothing here dismisses on a
        // button click, so the listener has to.
        setCancelable(false);
        mTitle = findViewById(R.id.tv_title);
        mContent = findViewById(R.id.tv_content);
        mLeftBtn = findViewById(R.id.btn_left);
        mRightBtn = findViewById(R.id.btn_right);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so the listener may be set or swapped after
                // construction; with none set, clicks do nothing.
                if (mOnBtnClickListener != null) {
                    mOnBtnClickListener.onClick(v);
                }
            }
        };
        mLeftBtn.setOnClickListener(listener);
        mRightBtn.setOnClickListener(listener);
        // Gives the left button initial focus for key navigation.
        mLeftBtn.requestFocus();
    }

    /**
     * Routes a resource-id title into tv_title, because the window title bar was removed in the
     * constructor.
     */
    @Override
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setContent(int resId) {
        mContent.setText(resId);
    }

    public void setLeftBtn(int resId) {
        mLeftBtn.setText(resId);
    }

    public void setRightBtn(int resId) {
        mRightBtn.setText(resId);
    }

    public void setOnBtnClickListener(View.OnClickListener listener) {
        mOnBtnClickListener = listener;
    }
}
