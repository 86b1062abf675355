/*
 * Builds a scrolling list with a label and a text field for each configuration key, in the order
 * map.keys returns them. On Save, each field is written back to its key and the configuration is
 * committed. keys and fields are filled in the same loop, so index i of one matches index i of the
 * other.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.core.collections.TypedMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows every key of the global configuration with its value, lets the developer change the values
 * and stores the changes.
 */
public final class ViewDeveloperConfigEditor
{
    private ViewDeveloperConfigEditor()
    {
    }

    /**
     * Opens the editor as a dialog; "Save" writes the changed values (an empty field drops the value
     * so the default applies again) and stores the configuration.
     */
    public static void showAsDialog(Context context, CWMConfiguration configuration)
    {
        final TypedMap map = configuration.getConfiguration();
        final List<String> keys = map.keys();
        final List<EditText> fields = new ArrayList<>();

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String key : keys)
        {
            TextView label = new TextView(context);
            label.setText(key);
            list.addView(label);
            EditText field = new EditText(context);
            field.setInputType(InputType.TYPE_CLASS_TEXT);
            // The field shows only an explicitly set value, with null shown as empty, while the
            // hint shows the entry's derived value.
            String value = map.getEntry(key).getValue();
            field.setText(value == null ? "" : value);
            field.setHint(String.valueOf(map.getEntry(key).getDerivedValue()));
            list.addView(field);
            fields.add(field);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        // Cancel has no listener, so closing the dialog that way discards the edits; the map
        // changes only in the Save listener.
        new AlertDialog.Builder(context).setTitle("Configuration").setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Save", (dialog, which) -> {
                    for (int i = 0; i < keys.size(); i++)
                    {
                        String text = fields.get(i).getText().toString();
                        // Every key is written back, whether its field was edited or not.
                        map.getEntry(keys.get(i)).setValue(text.isEmpty() ? null : text);
                    }
                    try
                    {
                        // The map already holds the new values when commit runs, so if commit
                        // fails they stay set in memory and the toast reports that storing failed.
                        configuration.commit();
                    }
                    catch (IOException e)
                    {
                        Toast.makeText(context, "Could not store the configuration: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }
}
