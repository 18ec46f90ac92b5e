package cn.raldaren.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.raldaren.R;

/**
 * A dialog that slides a layout in at the bottom of the screen.
 */
public class ActionSheet {

    public interface OnActionSheetSelected {
        void onClick(int whichButton);
    }

    private ActionSheet() {
    }

    /**
     * Inflates layoutId into a bottom dialog, shows it and returns it. With a listener, every
     * clickable view with an id in the layout reports its id to listener.onClick. Without one, the
     * layout's android:onClick attributes reach the context (the activity), because the layout
     * is inflated with that context.
     */
    public static Dialog showSheet(Context context, int layoutId,
                                   final OnActionSheetSelected listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final Dialog dialog = new Dialog(context, R.style.ActionSheetDialog);
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        if (listener != null) {
            bindClicks(layout, listener);
        }

        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    private static void bindClicks(View view, final OnActionSheetSelected listener) {
        if (view.getId() != View.NO_ID && view.isClickable()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v.getId());
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindClicks(group.getChildAt(i), listener);
            }
        }
    }
}
