package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.midelin.SeekThermal.R;

import java.util.Stack;

/* Basically a standard preference object but with extra methods to add sub settings as well as
 * attach preference dialogs. More than one dialog can be open at a time, so we keep a stack of
 * the currently active dialogs. When the top dialog is dismissed, the one below it is shown again,
 * or the settings container once no dialogs remain.
 */
public class DialogStackPreference extends Preference
        implements DialogInterface.OnDismissListener {
    /**
     * Every dismissal reported to onDismiss pops one entry, so each pushed dialog should report
     * its dismissal here exactly once.
     */
    private static final String TAG = DialogStackPreference.class.getSimpleName();
    private final Stack<Dialog> dialogStack = new Stack<>();
    private final PreferenceItem item;

    private TextView summaryView;
    private View settingsContainer;

    public DialogStackPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.pref_item);
    }

    public DialogStackPreference(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        item = new PreferenceItem(getContext(), this, getTitle().toString(), null);
        setLayoutResource(layout);
    }

    public void pushDialog(Dialog dialog) {
        dialogStack.push(dialog);
    }

    /**
     * Hides every dialog except the top one, since the loop stops at size - 1, then hides the
     * settings container. With zero or one dialog only the container is hidden.
     */
    public void hideDialogs() {
        for (int i = 0; i < dialogStack.size() - 1; i++) {
            dialogStack.get(i).hide();
        }

        if (settingsContainer != null) {
            settingsContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void insertSubItem(int position, PreferenceItem item) {
        this.item.addSubItemAt(position, item);
    }

    public void addSubItem(PreferenceItem item) {
        this.item.addSubItem(item);
    }

    protected void updateSummary(String text) {
        if (summaryView != null) {
            summaryView.setText(text);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Looked up again on every bind. The context must be an Activity or the cast throws.
        settingsContainer = ((Activity) getContext()).findViewById(R.id.settings_container);
        view.setOnClickListener(item);
        TextView titleView = view.findViewById(R.id.text_pref_title);
        summaryView = view.findViewById(R.id.text_pref_summary);
        titleView.setText(getTitle());

        View subView = view.findViewById(R.id.img_sub);
        if (item != null && item.hasSubItems()) {
            subView.setVisibility(View.VISIBLE);
        } else {
            subView.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Throws EmptyStackException if a dismissal arrives while no dialog is on the stack.
        dialogStack.pop();
        if (dialogStack.size() > 0) {
            // While the activity finishes, the next dialog is not shown and the container stays
            // hidden.
            if (!((Activity) getContext()).isFinishing()) {
                dialogStack.peek().show();
            }
        }
        else if (settingsContainer != null) {
            settingsContainer.setVisibility(View.VISIBLE);
        }
    }
}
