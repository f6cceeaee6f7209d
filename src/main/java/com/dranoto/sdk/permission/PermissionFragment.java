/*
 * Screen that lists the permission groups the game needs and asks for the ungranted permissions,
 * finishing with RESULT_OK once all are granted. createContentView reads the full and the
 * to-request lists from the arguments, maps each permission to a group through a resolver chosen
 * by API level, and builds one row per group from theme entries and system group info. The button
 * starts the request; onRequestPermissionsResult either finishes or opens a dialog that retries,
 * sends the user to app settings, or ends the game. canShowRationale and returnedFromSettings
 * carry state from those callbacks to onResume.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.theme.ThemeProvider;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PermissionFragment extends SdkFragment {

    private LinearLayout permissionList;

    /**
     * The full list from the arguments; rows and later checks use it, while the first request
     * covers only the ungranted subset.
     */
    private String[] allPermissions;
    
    /**
     * Set when app settings are opened so the next onResume rechecks the grants; cleared after
     * that check.
     */
    private boolean returnedFromSettings;

    /**
     * Starts true and only ever turns false, once a denied permission reports that no rationale
     * may be shown; from then on the dialog offers settings instead of a new request.
     */
    private boolean canShowRationale = true;

    public PermissionFragment() {

    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission, container, false);

        // Without arguments, or without either list, the fragment finishes with RESULT_CANCELED
        // and returns no view.
        if (getArguments() == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            return null;
        }

        allPermissions = getArguments().getStringArray("extra_all_permissions");
        final String[] requestPermissions = getArguments().getStringArray("extra_request_permissions");
        if (allPermissions == null || requestPermissions == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            return null;
        }

        // The theme loaded with key 11 supplies the background and the first source of row text;
        // each resolver separately loads key 10 as a fallback source.
        PermissionConfig config = (PermissionConfig) ThemeProvider.InstanceHolder.getInstance().loadTheme(getHostContext().getResources(), 11);
        if (config != null) {
            if (config.backgroundRes > 0) {
                view.setBackgroundResource(config.backgroundRes);
            }
        }

        permissionList = view.findViewById(R.id.permissionList);

        PermissionResolver resolver;
        // Above API 28 groups come from the fixed map in MappedPermissionResolver; older versions
        // ask PackageManager for each permission's group.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            resolver = new MappedPermissionResolver(getHostContext().getResources());
        } else {
            resolver = new PermissionInfoResolver(getHostContext().getResources());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        final PackageManager pm = getActivity().getPackageManager();
        PermissionDisplay display;
        
        Set<String> permissionGroups = new HashSet<>();

        // Loops over all permissions, not only the ungranted ones, so already granted permissions
        // still get a row.
        for (String permission : allPermissions) {
            String group = resolver.resolveGroup(pm, permission);
            if (group == null) {
                continue;
            }
            if (permissionGroups.contains(group)) {
                // duplicate
                continue;
            }

            // The theme key is the text after the last dot, e.g. "android.permission-group.CAMERA"
            // gives "CAMERA"; with no dot the index is 0 and the whole string is used, and a group
            // ending in a dot gives an index equal to the length and is skipped.
            int index = group.lastIndexOf(".") + 1;
            if (index >= group.length()) {
                continue;
            }

            String groupName = group.substring(index);

            // Theme values are applied first; the system group info and then applyDisplay only
            // fill what is still missing. An entry icon of -1 stays at or below zero, so the
            // system icon is used.
            PermissionConfig.PermissionEntry entry = config != null ? config.getEntry(groupName) : null;

            display = new PermissionDisplay();

            if (entry != null) {
                display.iconRes = entry.iconRes;

                if (entry.subjectRes > 0) {
                    display.label = resolver.getStringOrEmpty(entry.subjectRes);
                } else {
                    display.label = entry.subject;
                }

                if (entry.descRes > 0) {
                    display.description = resolver.getStringOrEmpty(entry.descRes);
                } else {
                    display.description = entry.desc;
                }
            }

            try {
                // A group unknown to PackageManager gets neither system icon nor system label,
                // leaving only theme values.
                PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
                if (display.iconRes <= 0) {
                    display.iconDrawable = groupInfo.loadIcon(pm);
                }

                if (display.label == null) {
                    // The label comes from the group's description resource; an id of 0 yields an
                    // empty string, so the label is no longer null and the row is still added.
                    display.label = resolver.getStringOrEmpty(groupInfo.descriptionRes);
                }
            } catch (PackageManager.NameNotFoundException e) {

            }

            resolver.applyDisplay(display, groupName);

            // Rows appear only for a non-null label, and the group is marked as seen only here, so
            // if this permission produced no row a later permission of the same group can still
            // produce one.
            if (display.label != null) {
                View listItem = getInflater().inflate(R.layout.list_item_permission, permissionList, false);

                ImageView icon = listItem.findViewById(R.id.icon);
                // A theme icon id above zero takes precedence over the system drawable.
                if (display.iconRes > 0) {
                    icon.setImageResource(display.iconRes);
                } else if (display.iconDrawable != null){
                    icon.setImageDrawable(display.iconDrawable);
                }

                TextView name = listItem.findViewById(R.id.name);
                // Appends the red, small required-permission marker after the label, built as
                // HTML.
                name.setText(Html.fromHtml(display.label + " <font color=\"red\"><small><b>" + resolver.getStringOrEmpty(R.string.required_permission) + "<b></small></font>"));

                TextView desc = listItem.findViewById(R.id.desc);
                if (display.description != null) {
                    desc.setText(display.description);
                }

                permissionList.addView(listItem, params);

                permissionGroups.add(group);
            }
        }

        view.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests only the ungranted subset; 1200 is the request code
                // onRequestPermissionsResult accepts.
                requestPermissions(requestPermissions, 1200);
            }
        });

        return view;
    }

    /**
     * While rationale is allowed, the positive button requests whatever in allPermissions is still
     * ungranted; otherwise it opens app settings and flags the return for onResume. Tapping
     * outside does not close the dialog, and the negative button ends the game.
     */
    private void showPermissionDialog() {
        final MessageDialogFragment fragment = new MessageDialogFragment();
        if (canShowRationale) {
            fragment.setMessageRes(R.string.dialog_need_permission).setPositiveTextRes(R.string.request_permission);
        } else {
            fragment.setMessageRes(R.string.dialog_need_permission_setting).setPositiveTextRes(R.string.go_settings);
        }
        fragment.cancelOnTouchOutside = false;
        fragment.negativeTextRes = R.string.finish_game;
        fragment.buttonListener = new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (canShowRationale) {
                            String[] permissions = PermissionHelper.Holder.getInstance().findUngranted(getActivity(), allPermissions);
                            // findUngranted gives null when nothing is left ungranted or below API
                            // 23, and then no request is made.
                            if (permissions != null) {
                                requestPermissions(permissions, 1200);
                            }
                        } else {
                            AppUtils.openAppSettings(getActivity());
                            returnedFromSettings = true;
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        PangSdk.getInstance().gameFinish(getActivity());
                        break;
                }
            }
        };
        fragment.show(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // On return from settings, every permission granted finishes with RESULT_OK; otherwise the
        // dialog is shown again, posted through the root view with a 50 ms delay. The flag is
        // cleared either way, so later resumes do nothing.
        if (returnedFromSettings) {
            if (PermissionHelper.Holder.getInstance().allGranted(getActivity(), allPermissions)) {
                finishWithResult(Activity.RESULT_OK);
            } else {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPermissionDialog();
                    }
                }, 50);
            }
            returnedFromSettings = false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (1200 == requestCode) {
            boolean deny = false;
            // Any result other than PERMISSION_GRANTED counts as a denial; an empty result array
            // leaves deny false and finishes with RESULT_OK.
            for (int i = 0, size = permissions.length; i < size; i ++) {
                String permission = permissions[i];

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deny = true;
                    Logger.logDebugAlways("PermissionFragment", "onRequestPermissionsDenied: " + permission);

                    // A denied permission whose rationale check is false will get no more system
                    // prompts, so the dialog switches to the settings path for the rest of the
                    // fragment's life.
                    if (canShowRationale && !shouldShowRequestPermissionRationale(permission)) {
                        Logger.logDebug("PermissionFragment", "onRequestPermissionsResult: isShouldShowRequestPermissionRationale " + permission);
                        canShowRationale = false;
                    }
                }
            }

            Logger.logDebug("PermissionFragment", "onRequestPermissionsResult: " + deny);

            if (deny) {
                showPermissionDialog();
            } else {
                finishWithResult(Activity.RESULT_OK);
                dismissFragment();
            }
        }
    }

    /**
     * Back never leaves the screen directly; it shows the finish-game dialog and reports the press
     * as handled.
     */
    @Override
    public final boolean handleBackPressed() {
        PangSdk.getInstance().showGameFinishDialog(getActivity(), null);
        return true;
    }

    /**
     * Row data gathered from the themes and the system; an iconRes of 0 or below means no resource
     * icon.
     */
    static final class PermissionDisplay {
        int iconRes;

        Drawable iconDrawable;

        String label;
        String description;

    }

    /**
     * Maps a permission to its group and fills missing row fields from the theme loaded with key
     * 10 when the resolver is created.
     */
    abstract static class PermissionResolver {

        private Resources resources;

        protected PermissionConfig config;

        PermissionResolver(Resources resources) {
            this.resources = resources;
            config = (PermissionConfig) ThemeProvider.InstanceHolder.getInstance().loadTheme(resources, 10);
        }

        abstract String resolveGroup(PackageManager pm, String permission);

        /**
         * Anything already set is left alone, and the icon is filled only when neither an id nor a
         * drawable exists.
         */
        final void applyDisplay(PermissionDisplay display, String groupName) {
            // Looks up the same short group name used for the key-11 theme; without an entry the
            // display is unchanged.
            PermissionConfig.PermissionEntry entry = config.getEntry(groupName);
            if (entry == null) {
                return;
            }

            if (display.iconRes <= 0 && display.iconDrawable == null) {
                display.iconRes = entry.iconRes;
            }

            if (display.label == null) {
                if (entry.subjectRes > 0) {
                    display.label = getStringOrEmpty(entry.subjectRes);
                } else {
                    display.label = entry.subject;
                }
            }

            if (display.description == null) {
                if (entry.descRes > 0) {
                    display.description = getStringOrEmpty(entry.descRes);
                } else {
                    display.description = entry.desc;
                }
            }
        }

        /**
         * Ids of 0 or below give an empty string instead of a lookup, so -1 defaults and absent
         * system ids never reach Resources.getString.
         */
        final String getStringOrEmpty(int res) {
            if (res > 0) {
                return resources.getString(res);
            }

            return "";
        }

    }

    static final class PermissionInfoResolver extends PermissionResolver {

        PermissionInfoResolver(Resources resources) {
            super(resources);
        }

        @Override
        public final String resolveGroup(PackageManager pm, String permission) {
            try {
                // A permission PackageManager does not know, or one without a group, yields null
                // and the caller skips it.
                PermissionInfo permissionInfo =  pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                return permissionInfo.group;
            } catch (PackageManager.NameNotFoundException e) {

            }

            return null;
        }

    }

    static final class MappedPermissionResolver extends PermissionResolver {

        /**
         * Ten permissions map onto seven groups, so e.g. both storage permissions give a single
         * STORAGE row; any other permission resolves to null and gets no row.
         */
        private Map<String, String> groupMap;

        MappedPermissionResolver(Resources resources) {
            super(resources);

            groupMap = new HashMap<>();

            groupMap.put("android.permission.CAMERA", "android.permission-group.CAMERA");

            groupMap.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
            groupMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");

            groupMap.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
            groupMap.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");

            groupMap.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
            groupMap.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");

            groupMap.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");

            groupMap.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");

            groupMap.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        }

        @Override
        public final String resolveGroup(PackageManager pm, String permission) {
            return groupMap.get(permission);
        }

    }

}
