// Replacement of the wheel-view library (no registry serves it), shaped by the app's calls: a dialog with a
// title, up to five wheel columns (NumberPickers over the items' texts) and cancel / OK buttons whose callback
// gets the selected items; the dialog closes unless the callback returns true.
package jsc.kit.wheel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import jsc.kit.wheel.base.IWheel;

public class ColumnWheelDialog<T0 extends IWheel, T1 extends IWheel, T2 extends IWheel, T3 extends IWheel, T4 extends IWheel>
        extends Dialog {

    public interface OnClickCallBack<D0, D1, D2, D3, D4> {
        boolean callBack(View v, D0 item0, D1 item1, D2 item2, D3 item3, D4 item4);
    }

    public interface OnSelectedChangedListener {
        void onItem0Selected(int position);

        void onItem1Selected(int position);

        void onItem2Selected(int position);

        void onItem3Selected(int position);

        void onItem4Selected(int position);
    }

    private final TextView titleView;
    private final Button cancelButton;
    private final Button okButton;
    private final NumberPicker[] pickers = new NumberPicker[5];
    private final IWheel[][] items = new IWheel[5][];
    private CharSequence title;
    private int titleBackgroundColor;
    private OnSelectedChangedListener onSelectedChangedListener;

    public ColumnWheelDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        cancelButton = new Button(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        okButton = new Button(context);
        bar.addView(cancelButton);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        bar.addView(okButton);
        root.addView(bar);
        LinearLayout columns = new LinearLayout(context);
        for (int i = 0; i < pickers.length; i++) {
            final int column = i;
            pickers[i] = new NumberPicker(context);
            pickers[i].setVisibility(View.GONE);
            pickers[i].setOnValueChangedListener((picker, oldVal, newVal) -> notifySelected(column, newVal));
            columns.addView(pickers[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(columns);
        setContentView(root);
        setTitleColor(Color.BLACK, Color.BLACK, Color.BLACK);
        setCancelButton("取消", null);
        setOKButton("确定", null);
    }

    private void notifySelected(int column, int position) {
        OnSelectedChangedListener listener = onSelectedChangedListener;
        if (listener == null) {
            return;
        }
        switch (column) {
            case 0: listener.onItem0Selected(position); break;
            case 1: listener.onItem1Selected(position); break;
            case 2: listener.onItem2Selected(position); break;
            case 3: listener.onItem3Selected(position); break;
            default: listener.onItem4Selected(position); break;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitleBackgroundColor(int color) {
        titleBackgroundColor = color;
        ((View) titleView.getParent()).setBackgroundColor(color);
    }

    public int getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    public void setTitleColor(int titleColor, int cancelColor, int okColor) {
        titleView.setTextColor(titleColor);
        cancelButton.setTextColor(cancelColor);
        okButton.setTextColor(okColor);
    }

    public void setCancelButton(CharSequence text, OnClickCallBack<T0, T1, T2, T3, T4> callBack) {
        setButton(cancelButton, text, callBack);
    }

    public void setOKButton(CharSequence text, OnClickCallBack<T0, T1, T2, T3, T4> callBack) {
        setButton(okButton, text, callBack);
    }

    @SuppressWarnings("unchecked")
    private void setButton(Button button, CharSequence text, OnClickCallBack<T0, T1, T2, T3, T4> callBack) {
        button.setText(text);
        button.setOnClickListener(v -> {
            boolean keep = callBack != null && callBack.callBack(v, (T0) selected(0), (T1) selected(1),
                    (T2) selected(2), (T3) selected(3), (T4) selected(4));
            if (!keep) {
                dismiss();
            }
        });
    }

    private IWheel selected(int column) {
        IWheel[] columnItems = items[column];
        return columnItems == null || columnItems.length == 0 ? null : columnItems[pickers[column].getValue()];
    }

    public void setItems(IWheel[] items0, IWheel[] items1, IWheel[] items2, IWheel[] items3, IWheel[] items4) {
        IWheel[][] all = {items0, items1, items2, items3, items4};
        for (int i = 0; i < all.length; i++) {
            items[i] = all[i];
            NumberPicker picker = pickers[i];
            if (all[i] == null || all[i].length == 0) {
                picker.setVisibility(View.GONE);
                continue;
            }
            String[] texts = new String[all[i].length];
            for (int j = 0; j < texts.length; j++) {
                texts[j] = all[i][j] == null ? "" : all[i][j].getShowText();
            }
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(texts.length - 1);
            picker.setDisplayedValues(texts);
            picker.setVisibility(View.VISIBLE);
        }
    }

    public IWheel[] getItems1() {
        return items[1];
    }

    public IWheel[] getItems2() {
        return items[2];
    }

    public int getItem0Selected() {
        return pickers[0].getValue();
    }

    public int getItem1Selected() {
        return pickers[1].getValue();
    }

    public void setItem1Selected(int position) {
        pickers[1].setValue(position);
    }

    public int getItem2Selected() {
        return pickers[2].getValue();
    }

    public void setItem2Selected(int position) {
        pickers[2].setValue(position);
    }

    public OnSelectedChangedListener getOnSelectedChangedListener() {
        return onSelectedChangedListener;
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        onSelectedChangedListener = listener;
    }
}
