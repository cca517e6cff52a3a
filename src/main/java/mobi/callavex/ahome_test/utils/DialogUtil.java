/*
 * Builds the app's AlertDialog and ProgressDialog instances and routes their buttons and back key
 * to small listener interfaces keyed by the caller's dialog id. Each factory sets a positive
 * action that reports OK and wires the shared CANCEL button. It then passes the finished dialog to
 * removedWhenClosed. That last step ties the dialog to the Activity's managed dialog id, so a
 * dialog built for showDialog is thrown away once it closes and is rebuilt next time.
 */
package mobi.callavex.ahome_test.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import mobi.callavex.ahome_test.R;

/**
 * Factory methods for the dialogs used by the activities and widgets. Every
 * listener may be null; each cancel path (back key or Cancel button) ends in
 * one OnCancelListener so that a callback fires once.
 */
public class DialogUtil {

    /**
     * The id in every callback is the one given to the factory method, so one listener can serve
     * several dialogs.
     */
    public static interface ProgressDialogListener {
        void onProgressDialogCancel(int id);
    }

    public static interface WarningDialogListener {
        void onWarningDialogOK(int id);

        void onWarningDialogCancel(int id);
    }

    public static interface InputDialogListener {
        void onInputDialogOK(int id, String value);

        void onInputDialogCancel(int id);
    }

    /**
     * Both callbacks hand back the items array, so the listener can turn the selected index into a
     * value without keeping its own reference.
     */
    public static interface ListDialogListener {
        void onListDialogOK(int id, CharSequence[] items, int selectedItem);

        void onListDialogCancel(int id, CharSequence[] items);
    }

    /**
     * Same as ListDialogListener for items of any type; createListDialog2 shows each one by its
     * toString().
     */
    public static interface ListDialogListener2 {
        void onListDialogOK2(int id, Object[] items, int selectedItem);

        void onListDialogCancel2(int id, Object[] items);
    }

    /** A Cancel button: it cancels the dialog, so the one OnCancelListener reports it. */
    private static final DialogInterface.OnClickListener CANCEL = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // cancel() rather than dismiss(): dismiss alone closes the dialog without calling the
            // OnCancelListener, so the Cancel button would then report nothing.
            dialog.cancel();
        }
    };

    /**
     * Only static factories; no instances.
     */
    private DialogUtil() {
    }

    /**
     * An activity keeps a dialog that showDialog built and shows it again as it was; the activity
     * drops this one when it closes, so the next showDialog builds it from the current data.
     */
    private static <T extends Dialog> T removedWhenClosed(final Context context, final int id, T dialog) {
        // For any other Context the dialog comes back with no dismiss listener.
        if (context instanceof Activity) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Dismiss fires on every way the dialog closes, cancel included, since
                // Dialog.cancel() ends in a dismiss. A Dialog keeps one OnDismissListener, so a
                // caller that sets its own afterwards replaces this removal.
                public void onDismiss(DialogInterface d) {
                    ((Activity) context).removeDialog(id);
                }
            });
        }
        return dialog;
    }

    public static Dialog createIndeterminateProgressDialog(Context context, final int id,
            String message, boolean cancelable, final ProgressDialogListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setView(LayoutInflater.from(context).inflate(
                R.layout.alert_dialog_indeterminate_progress, null));
        // When not cancelable there is no Cancel button and the back key does nothing, so
        // onProgressDialogCancel is never called and the caller must dismiss the dialog itself.
        builder.setCancelable(cancelable);
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, CANCEL);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (l != null) {
                    l.onProgressDialogCancel(id);
                }
            }
        });
        return removedWhenClosed(context, id, builder.create());
    }

    /**
     * Returns the ProgressDialog type, not Dialog, so the caller can set the maximum and advance
     * the horizontal bar.
     */
    public static ProgressDialog createDeterminateProgressDialog(Context context, final int id,
            String message, boolean cancelable, final ProgressDialogListener l) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                if (l != null) {
                    l.onProgressDialogCancel(id);
                }
            }
        });
        if (cancelable) {
            // setButton takes a CharSequence, so the label is looked up as a string here rather
            // than passed as a resource id.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    dialog.getContext().getString(R.string.cancel), CANCEL);
        }
        return removedWhenClosed(context, id, dialog);
    }

    public static Dialog createOKWarningDialog(Context context, int id, String message,
            WarningDialogListener l) {
        // cancelText 0 means no negative button, since resource ids are never 0. The back key
        // still cancels, which reports onWarningDialogCancel.
        return createMessageDialog(context, id, R.string.warning, message, R.string.ok, 0, l);
    }

    public static Dialog createYesNoWarningDialog(Context context, int id, String message,
            WarningDialogListener l) {
        return createMessageDialog(context, id, R.string.warning, message, R.string.yes,
                R.string.no, l);
    }

    public static Dialog createInfoDialog(Context context, int id, String message,
            WarningDialogListener l) {
        return createMessageDialog(context, id, R.string.info, message, R.string.ok, 0, l);
    }

    private static Dialog createMessageDialog(Context context, final int id, int title,
            String message, int okText, int cancelText, final WarningDialogListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // An AlertDialog button dismisses the dialog after its click without cancelling it, so OK
        // reports only onWarningDialogOK.
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (l != null) {
                    l.onWarningDialogOK(id);
                }
            }
        });
        if (cancelText != 0) {
            builder.setNegativeButton(cancelText, CANCEL);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (l != null) {
                    l.onWarningDialogCancel(id);
                }
            }
        });
        return removedWhenClosed(context, id, builder.create());
    }

    /**
     * @param password every caller passes false: plain text
     */
    public static Dialog createInputDialog(Context context, final int id, String message,
            String initialText, boolean password, final InputDialogListener l) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_text_entry, null);
        // The EditText is captured here and read when OK is clicked, so the listener gets the text
        // as edited, not initialText.
        final EditText input = (EditText) view.findViewById(R.id.et_input);
        if (initialText != null) {
            input.setText(initialText);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.input);
        builder.setMessage(message);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (l != null) {
                    l.onInputDialogOK(id, input.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, CANCEL);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (l != null) {
                    l.onInputDialogCancel(id);
                }
            }
        });
        return removedWhenClosed(context, id, builder.create());
    }

    public static Dialog createListDialog(Context context, int id, String title,
            final CharSequence[] items, int checkedItem, final ListDialogListener l) {
        // A null listener stays null, so the dialog reports nothing. Otherwise the adapter ignores
        // the Object[] it is given and passes the original CharSequence[] on, which spares the
        // caller a cast.
        return createListDialog2(context, id, title, items, checkedItem, l == null ? null
                : new ListDialogListener2() {
                    public void onListDialogOK2(int id, Object[] objects, int selectedItem) {
                        l.onListDialogOK(id, items, selectedItem);
                    }

                    public void onListDialogCancel2(int id, Object[] objects) {
                        l.onListDialogCancel(id, items);
                    }
                });
    }

    public static Dialog createListDialog2(Context context, final int id, String title,
            final Object[] items, int checkedItem, final ListDialogListener2 l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // checkedItem is the index shown as selected, and -1 shows none. Each row is the item's
        // toString() in text1 of list_item_single_choice.
        builder.setSingleChoiceItems(new ArrayAdapter<Object>(context,
                R.layout.list_item_single_choice, R.id.text1, items), checkedItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping a row counts as OK: the dialog is dismissed, not cancelled, so
                        // only onListDialogOK2 fires, with which as the tapped index. There is no
                        // Cancel button; back is the only way to report a cancel.
                        dialog.dismiss();
                        if (l != null) {
                            l.onListDialogOK2(id, items, which);
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (l != null) {
                    l.onListDialogCancel2(id, items);
                }
            }
        });
        return removedWhenClosed(context, id, builder.create());
    }
}
