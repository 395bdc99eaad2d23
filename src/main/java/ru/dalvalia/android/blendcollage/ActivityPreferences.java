/*
 * Builds the app's settings screen in code and reacts to a few of its entries. onCreate installs
 * the screen from buildPreferenceScreen, which also stores each interesting preference in a field.
 * Two shared listeners then work on those fields by identity. The change listener keeps the JPEG
 * quality entry enabled only while the format is JPEG. The click listener shares the app, restores
 * defaults, or opens the licenses dialog through showDialog(1), onCreateDialog and
 * createLicensesDialog. The fields are null until buildPreferenceScreen has run, so both listeners
 * depend on the screen being built first.
 */
package ru.dalvalia.android.blendcollage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.collage.assets.DataUtils;
import app.collage.assets.FileUtils;
import app.dialog.ThanksDialog;
import app.support.preference.BasePreferenceActivity;
import ru.dalvalia.android.blendcollage.free.R;

public class ActivityPreferences extends BasePreferenceActivity {

    /**
     * These references let the listeners recognise which preference fired by comparing identity,
     * and let the reset branch write new values directly.
     */
    private Preference thanksPreference;
    private ListPreference ratioPreference;
    private ListPreference galleryTypePreference;
    private ListPreference qualityPreference;
    private ListPreference formatPreference;
    private CheckBoxPreference recentsPreference;
    private Preference resetPreference;
    private Preference licensesPreference;

    /**
     * Returning true lets the new value be stored. The listener is also attached to the ratio and
     * quality entries, but only a format change has an effect. The enabled state is not persisted,
     * so the code also calls this directly to sync it with a stored value.
     */
    public Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // JPEG quality only applies when the JPEG format is selected
            if (preference == formatPreference)
                qualityPreference.setEnabled("JPEG".equals(newValue));
            return true;
        }
    };

    public Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The reset check is a separate if. Because each field is a distinct object, at most
            // one of these branches matches a given click.
            if (preference == thanksPreference) {
                ThanksDialog.shareApp(ActivityPreferences.this);
            } else if (preference == licensesPreference)
                showDialog(1);

            if (preference == resetPreference) {
                // ListPreference.setValue and CheckBoxPreference.setChecked persist immediately
                // but do not call the change listener. This is why the listener is invoked by hand
                // below; without that call, a reset from PNG would leave quality disabled. The
                // ratio entry is not touched here.
                formatPreference.setValue("JPEG");
                qualityPreference.setValue("90");
                galleryTypePreference.setValue("kdgallery");
                recentsPreference.setChecked(true);
                preferenceChangeListener.onPreferenceChange(formatPreference, formatPreference.getValue());

                FileUtils.showToast(ActivityPreferences.this, getString(R.string.msg_inf_pref_reset), Toast.LENGTH_SHORT);
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The screen must be built and installed here, because the listeners rely on the fields it
        // assigns.
        setPreferenceScreen(buildPreferenceScreen());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow finishes the activity, but true is returned for every item, so all
        // menu selections are treated as handled.
        if (menuItem.getItemId() == android.R.id.home)
            finish();

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Preferences are added to the root in sequence, so the categories appear as headers in the
     * list order rather than as containers. Each keyed entry reads its stored value, or its
     * default, once it is attached to the root.
     */
    private PreferenceScreen buildPreferenceScreen() {
        PreferenceManager manager = getPreferenceManager();
        PreferenceScreen root = manager.createPreferenceScreen(this);

        PreferenceCategory mainCategory = new PreferenceCategory(this);
        mainCategory.setTitle(R.string.app_name);
        root.addPreference(mainCategory);

        thanksPreference = new Preference(this);
        thanksPreference.setTitle(R.string.caption_thanks_pref);
        thanksPreference.setSummary(R.string.caption_thanks_pref_hint);
        thanksPreference.setOnPreferenceClickListener(preferenceClickListener);
        root.addPreference(thanksPreference);

        /* Editor Settings */
        PreferenceCategory editorCategory = new PreferenceCategory(this);
        editorCategory.setTitle(R.string.caption_pref_editor);
        root.addPreference(editorCategory);

        galleryTypePreference = new ListPreference(this);
        galleryTypePreference.setTitle(R.string.caption_pref_gallery_types);
        // The default must equal one of the entry values below, or no item is checked when the
        // list opens.
        galleryTypePreference.setDefaultValue("kdgallery");
        galleryTypePreference.setKey("gallery_type");
        galleryTypePreference.setSummary(R.string.caption_pref_gallery_types_hint);
        String[] tempEntries = {
                getString(R.string.caption_pref_gallery_type_1),
                getString(R.string.caption_pref_gallery_type_2),
        };
        String[] tempValues = {
                "kdgallery",
                "androidgallery",
        };
        galleryTypePreference.setEntries(tempEntries);
        galleryTypePreference.setEntryValues(tempValues);
        galleryTypePreference.setDialogTitle(R.string.caption_pref_gallery_types);
        root.addPreference(galleryTypePreference);

        ratioPreference = new ListPreference(this);
        ratioPreference.setTitle(R.string.caption_ratio_settings_1);
        // Ratios are stored as position strings rather than the labels. For example, choosing
        // "16:9" stores "4", and the default "1" corresponds to "1:1".
        ratioPreference.setDefaultValue("1");
        ratioPreference.setKey("ratio_collage");
        ratioPreference.setSummary(R.string.caption_ratio_settings_2);
        String[] ratioEntries = {"1:1", "3:2", "4:3", "16:9", "9:16", "2:3", "3:4"};
        String[] ratioValues = {"1", "2", "3", "4", "5", "6", "7"};
        ratioPreference.setEntries(ratioEntries);
        ratioPreference.setEntryValues(ratioValues);
        ratioPreference.setDialogTitle(R.string.caption_ratio_settings_title);
        ratioPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        root.addPreference(ratioPreference);

        /* Saving Settings */
        PreferenceCategory saveCategory = new PreferenceCategory(this);
        saveCategory.setTitle(R.string.caption_pref_saving);
        root.addPreference(saveCategory);

        formatPreference = new ListPreference(this);
        formatPreference.setTitle(R.string.caption_pref_format);
        formatPreference.setDefaultValue("JPEG");
        formatPreference.setKey("image_format");
        formatPreference.setSummary(R.string.caption_pref_summ_format);
        String[] tempIF = {
                "JPEG",
                "PNG",
        };
        formatPreference.setEntries(tempIF);
        // Labels and stored values are the same array, so the stored string is exactly "JPEG" or
        // "PNG", which matches the literal the change listener compares against.
        formatPreference.setEntryValues(tempIF);
        formatPreference.setDialogTitle(R.string.caption_pref_title_format);
        formatPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        root.addPreference(formatPreference);

        qualityPreference = new ListPreference(this);
        qualityPreference.setTitle(R.string.caption_pref_quality);
        qualityPreference.setDefaultValue("90");
        qualityPreference.setKey("quality_jpeg");
        qualityPreference.setSummary(R.string.caption_pref_summ_quality);
        // Quality is stored as a numeric string, for example "90", and this list is shown in
        // descending order.
        String[] tempIQ = {"100", "90", "80", "70", "60", "50", "40"};
        qualityPreference.setEntries(tempIQ);
        qualityPreference.setEntryValues(tempIQ);
        qualityPreference.setDialogTitle(R.string.caption_pref_title_quality);
        // This listener has no effect for the quality entry itself, so quality changes are simply
        // accepted.
        qualityPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        root.addPreference(qualityPreference);

        /* Other settings */
        PreferenceCategory otherCategory = new PreferenceCategory(this);
        otherCategory.setTitle(R.string.caption_pref_other);
        root.addPreference(otherCategory);

        recentsPreference = new CheckBoxPreference(this);
        recentsPreference.setTitle(R.string.caption_pref_recents);
        // Checked by default, and the reset branch restores it to checked.
        recentsPreference.setDefaultValue(true);
        recentsPreference.setKey("show_recents");
        recentsPreference.setSummary(R.string.caption_pref_summ_recents);
        root.addPreference(recentsPreference);

        resetPreference = new Preference(this);
        resetPreference.setTitle(R.string.caption_pref_reset);
        resetPreference.setSummary(R.string.caption_pref_summ_reset);
        resetPreference.setOnPreferenceClickListener(preferenceClickListener);
        root.addPreference(resetPreference);

        PreferenceCategory licensesCategory = new PreferenceCategory(this);
        licensesCategory.setTitle(R.string.caption_legal_information);
        root.addPreference(licensesCategory);

        licensesPreference = new Preference(this);
        licensesPreference.setTitle(R.string.caption_licenses);
        licensesPreference.setSummary(R.string.caption_hint_licenses);
        licensesPreference.setOnPreferenceClickListener(preferenceClickListener);
        root.addPreference(licensesPreference);

        // This runs after the format entry has loaded its stored value. For example, a stored
        // "PNG" disables quality as soon as the screen opens, while a fresh install gets "JPEG"
        // and leaves quality enabled.
        preferenceChangeListener.onPreferenceChange(formatPreference, formatPreference.getValue());

        return root;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 1 matches the showDialog(1) call in the click listener. Managed dialogs are created
        // once per id and then reused, so this runs only on the first request.
        switch (id) {
            case 1:
                dialog = createLicensesDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public Dialog createLicensesDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null parent means any layout parameters on the layout's root view are
        // not applied.
        View mainView = inflater.inflate(R.layout.dialog_licenses, null);
        TextView textLicenses = (TextView) mainView.findViewById(R.id.textLicenses);
        // The raw resource text is rendered as HTML, so markup in it appears as formatted text in
        // the dialog.
        textLicenses.setText(Html.fromHtml(DataUtils.readRawText(getResources(), R.raw.info, false)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.caption_licenses);
        builder.setView(mainView);
        builder.setPositiveButton(R.string.caption_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The OK button only closes the dialog. Because it is managed, the same instance
                // is shown again on the next click.
                dialog.dismiss();
            }
        });
        return builder.create();
    }

}
