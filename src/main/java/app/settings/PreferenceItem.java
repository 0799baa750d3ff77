/*
 * A settings row that inflates a layout with a title and an optional summary, and can own child
 * rows. A click on the row is forwarded to the DialogStackPreference. When the row has children,
 * showSubDialog builds or reuses a full-screen dialog listing their views separated by dividers,
 * and that dialog is then pushed onto the listener. The cached dialog is rebuilt only after the
 * child list changes or dialogStale is set.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midelin.SeekThermal.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceItem implements View.OnClickListener {

    private final Context context;
    /**
     * Gets every click, each pushed sub-dialog and its dismissal. Because it is passed to
     * setOnDismissListener, it must implement DialogInterface.OnDismissListener.
     */
    private final DialogStackPreference listener;
    private final List<PreferenceItem> subItems = new ArrayList<>();

    protected View itemView;

    private final TextView titleView;
    private final TextView summaryView;
    private final String title;
    private String subTitle;

    private Dialog subDialog;
    private boolean subItemsChanged;
    private boolean dialogStale;

    public PreferenceItem(Context context, DialogStackPreference listener, String title, String summary) {
        this(context, listener, title, summary, R.layout.pref_item);
    }

    public PreferenceItem(Context context, DialogStackPreference listener, String title, String summary, int layoutResId) {
        this.context = context;
        this.listener = listener;

        // setItemView must run before the lookups, because getView reads itemView. The layout must
        // contain text_pref_title, since setText runs on it unconditionally, while the summary
        // view may be absent.
        setItemView(LayoutInflater.from(context).inflate(layoutResId, null));
        titleView = getView().findViewById(R.id.text_pref_title);
        summaryView = getView().findViewById(R.id.text_pref_summary);

        titleView.setText(title);
        this.title = title;
        // Set summary with null will hide it out
        if (summaryView != null) {
            if (summary == null) {
                summaryView.setVisibility(View.GONE);
            } else {
                summaryView.setText(summary);
                summaryView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds a full-width divider from the theme's listDivider drawable, with its height taken
     * from divider_height. The TypedArray is recycled once the drawable has been taken.
     */
    private View createDivider() {
        int[] attrs = new int[]{android.R.attr.listDivider};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable dd = ta.getDrawable(0);
        ta.recycle();

        ImageView v = new ImageView(context);
        v.setImageDrawable(dd);
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.divider_height));
        v.setLayoutParams(params);

        return v;
    }

    private Dialog showSubDialog() {

        // On the reuse path the cached dialog is shown again only while the activity is not
        // finishing. It is still returned either way, so the caller pushes it.
        if (subDialog != null && !subItemsChanged && !dialogStale) {
            if (!(((Activity) context).isFinishing())) {
                subDialog.show();
            }

            return subDialog;
        }

        // Child views are detached from the old container first, because adding a view that still
        // has a parent would make addView below throw IllegalStateException.
        if (subDialog != null) {
            ((LinearLayout) subDialog.findViewById(R.id.sub_item_container)).removeAllViews();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        final Dialog dialog;
        View view = inflater.inflate(R.layout.list_pref_dialog2, null);

        TextView title = view.findViewById(R.id.text_sub_pref_title);
        if (subTitle != null) {
            title.setText(subTitle);
        } else {
            title.setText(this.title);
        }

        View backButton = view.findViewById(R.id.settings_back_button);

        LinearLayout subItemContainer = view.findViewById(R.id.sub_item_container);

        // A divider follows every child and the last one is then removed, so dividers sit only
        // between rows. For example, three children give six views, and removing index 5 leaves
        // five.
        for (PreferenceItem item : subItems) {
            subItemContainer.addView(item.getView());
            subItemContainer.addView(createDivider());
        }

        if (subItems.size() > 0) {
            subItemContainer.removeViewAt(subItemContainer.getChildCount() - 1);
        }

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on every show of this dialog, including reshows of the cached one.
                listener.hideDialogs();
            }
        });
        subDialog = dialog;
        dialog.setContentView(view);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(listener);

        // context must be an Activity, or this cast throws ClassCastException. Showing is skipped
        // while the activity is finishing.
        if (!(((Activity) context).isFinishing())) {
            dialog.show();
        }
        // The flags are cleared even when the dialog was not shown, so the next click reuses it.
        subItemsChanged = false;
        dialogStale = false;
        return dialog;
    }

    /**
     * Ignores an item already present. position must lie between 0 and the current size, or
     * List.add throws IndexOutOfBoundsException.
     */
    public void addSubItemAt(int position, PreferenceItem item) {
        if (!subItems.contains(item)) {
            subItems.add(position, item);
            subItemsChanged = true;
        }
    }

    public void addSubItem(PreferenceItem subItem) {
        if (!subItems.contains(subItem)) {
            subItems.add(subItem);
            subItemsChanged = true;
        }
    }

    public boolean hasSubItems() {
        return subItems.size() > 0;
    }

    /**
     * Recomputes the arrow on each call, so it follows the current child count. showSubDialog
     * calls this for every child as well.
     */
    public View getView() {
        View arrow = itemView.findViewById(R.id.img_sub);
        if (arrow != null) {
            if (subItems.size() > 0) {
                arrow.setVisibility(View.VISIBLE);
            } else {
                arrow.setVisibility(View.GONE);
            }
        }
        return itemView;
    }

    /**
     * A null summary leaves the text and visibility unchanged rather than hiding it as the
     * constructor does. This also assumes the layout has a summary view.
     */
    public void setSummary(String summary) {
        if(summary != null) {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replacing the view later does not refresh titleView or summaryView, which were looked up
     * only in the constructor.
     */
    public void setItemView(View itemView) {
        this.itemView = itemView;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
        if (subItems.size() > 0) {
            listener.pushDialog(showSubDialog());
        }
    }
}
