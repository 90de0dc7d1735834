/*
 * Runs a first-start wizard as a pager of permission, EULA and setup pages, then opens the home
 * screen. onCreate skips the wizard entirely when an account exists, the stored wizard version is
 * current and no required permission is missing. Otherwise it builds the page list once and keeps
 * it up to date: onResume drops pages that no longer need showing, and the inner adapter works
 * directly on the activity's shared mFragments list. Pages gate the Next button through onAgree.
 * Permission results either advance the pager or show a clarification dialog, which is deferred
 * while the activity is paused.
 */
package cz.dorvezo.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * First time wizard.
 */

public class WelcomeWizardActivity extends Activity implements ViewPager.OnPageChangeListener, ClarificationDialog.Listener {
    /**
     * Stored into wizardDone by finishWizard; isWizardDone compares the stored value against it.
     */
    public static final int WIZARD_VERSION = 20180926;

    private static final Log LOG = new Log(WelcomeWizardActivity.class);

    /**
     * Combined with the package name to form the explicit component that finishWizard starts.
     */
    public static final String ALIAS_HOME = "cz.dorvezo.HomeAlias";

    private CallIntegrationFragment mCallIntegrationFragment;

    private EulaFragmentBase mEulaFragment;
    /**
     * Ordered pages currently in the wizard; the pager index is an index into this list, and the
     * adapter adds and removes entries directly in it.
     */
    private ArrayList<WizardFragment> mFragments = new ArrayList<>();

    private static final String STATE_POSITION = "position";

    public static final int REQUEST_CODE_PHONE = 1;
    public static final int REQUEST_CODE_CONTACTS = 2;
    public static final int REQUEST_CODE_MICROPHONE = 3;
    public static final int REQUEST_CODE_LOCATION = 4;

    private cz.dorvezo.widget.ViewPager mViewPager;
    private Button mButtonNext;
    private PagerAdapter mPagerAdapter;
    /**
     * Set in onPause and cleared in onResumeFragments; while set, clarification dialogs are queued
     * in the three fields below instead of shown.
     */
    boolean mIsStateSaved = false;
    boolean mIsShowDialogPending = false;
    int mRequestCode;
    boolean mIsProhibited = false;
    /**
     * -1 means no page has been selected yet, so the first onPageSelected has no page to deselect.
     */
    private int mCurrentPosition = -1;
    private LocationPermissionFragment mLocationPermissionFragment;
    private MicrophonePermissionFragment mMicrophoneFragment;
    private PhonePermissionFragment mPhoneFragment;
    private ContactsPermissionFragment mContactsFragment;
    private IgnoreBatteryOptimizationFragment mIgnoreBatteryOptimizationFragment;
    private ClarificationDialog mClarificationDialog;
    /**
     * Read by initFragments only when the EULA is not yet agreed, so it must be assigned before
     * onCreate reaches that point in that case.
     */
    public EulaFragmentBase.Factory mEulaFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skip the wizard when it was already completed and all required permissions are granted
        if (Instance.Registration.getAccountCount() > 0 && isWizardDone() && !isPermissionMissing()) {
            finishWizard();
            return;
        }

        setContentView(R.layout.wizard_activity);

        mViewPager = findViewById(R.id.pager);
        mViewPager.setSwipingEnabled(false);
        mButtonNext = findViewById(R.id.next);
        mButtonNext.setOnClickListener(v -> onNextPressed());

        // Every page whose shouldBeShown is false is left out, so an empty list means nothing
        // remains to do.
        initFragments();

        if (mFragments.isEmpty()) {
            finishWizard();
            return;
        }

        if (savedInstanceState == null) {
            //default values...
            mCurrentPosition = 0;
        } else {
            //restore the position when the activity is recreated
            mCurrentPosition = savedInstanceState.getInt(STATE_POSITION, 0);

            // The saved index can be out of range if fewer pages qualify after recreation;
            // out-of-range values fall back to the first page.
            if (mCurrentPosition < 0 || mCurrentPosition >= mFragments.size()) {
                mCurrentPosition = 0;
            }
        }

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The pager does not restore its own position; STATE_POSITION in the bundle carries it
        // instead.
        mViewPager.setSaveEnabled(false);
        mViewPager.addOnPageChangeListener(this);

        mViewPager.getAdapter().notifyDataSetChanged();

        // Keeps every page alive off screen, so page fragments are not destroyed while the user
        // moves between them.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

        mViewPager.setCurrentItem(mCurrentPosition);
        // Called by hand so that the first page gets onSelected and the Next label, even when the
        // pager dispatches no selection change for it.
        onPageSelected(mCurrentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up changes made outside the wizard, such as a permission granted in system
        // settings, and finishes once no page is left.
        refreshFragmentsList();
        if (mFragments.size() == 0) {
            finishWizard();
        }
    }

    private void initFragments() {
        mFragments.clear();

        // Without a factory-supplied EULA page, the EULA is recorded as agreed and processed at
        // once, so no page is shown for it.
        if (!GuiContext.instance().eulaAgreed.get()) {
            mEulaFragment = mEulaFactory.newEulaFragment();
            if (mEulaFragment != null) {
                addFragment(mEulaFragment);
            } else {
                GuiContext.instance().eulaAgreed.set(true);
                GuiContext.instance().eulaProcessed();
            }
        }

        if (mMicrophoneFragment == null) {
            mMicrophoneFragment = new MicrophonePermissionFragment();
        }

        addFragment(mMicrophoneFragment);

        if (mPhoneFragment == null) {
            mPhoneFragment = new PhonePermissionFragment();
        }

        addFragment(mPhoneFragment);

        if (mContactsFragment == null) {
            mContactsFragment = new ContactsPermissionFragment();
        }
        addFragment(mContactsFragment);

        if (LocationPermissionFragment.shouldAskForLocationPermission()) {
            if (mLocationPermissionFragment == null) {
                mLocationPermissionFragment = new LocationPermissionFragment();
            }

            addFragment(mLocationPermissionFragment);
        }

        if (mIgnoreBatteryOptimizationFragment == null) {
            mIgnoreBatteryOptimizationFragment = new IgnoreBatteryOptimizationFragment();
        }

        // Battery-optimization and location pages are added only when they apply; the other pages
        // are filtered by addFragment.
        if (mIgnoreBatteryOptimizationFragment.shouldBeShown())
            addFragment(mIgnoreBatteryOptimizationFragment);
    }

    private void refreshFragmentsList() {
        boolean needUpdate = false;

            // Iterates backwards because removeFragment shrinks mFragments, and a forward loop
            // would skip the entry after each removal.
            for (int i = mFragments.size() - 1; i >= 0; i--) {
                WizardFragment wizardFragment = mFragments.get(i);

                if (!wizardFragment.shouldBeShown()) {
                    // Marks the page as completed before removing it, so shouldBeShown keeps it
                    // hidden on later starts.
                    saveCompletedFragment(wizardFragment);
                    mPagerAdapter.removeFragment(wizardFragment);
                    needUpdate = true;
                }
            }

        if (needUpdate) {
            mPagerAdapter.notifyDataSetChanged();

            if (mClarificationDialog != null) {
                // A dialog that refers to a page that has just disappeared is closed.
                mClarificationDialog.dismiss();
            }
        }

    }

    private void addFragment(@NonNull WizardFragment fragment) {
        // Pages already completed, or pages that do not want to be shown, never enter the list.
        if (fragment.shouldBeShown()) {
            mFragments.add(fragment);
        }
    }

    private void finishWizard() {
        GuiContext.instance().wizardDone.set(WIZARD_VERSION);

        setResult(RESULT_OK);
        // Every page still in the list is marked completed too, including pages the user never
        // reached.
        saveCompletedFragments();

        // Start Home activity using an alias that is a constant
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), ALIAS_HOME);
        // CLEAR_TOP removes activities above an existing home instance in the task, and the switch
        // is made without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        finish();
    }

    private void saveCompletedFragment(WizardFragment wizardFragment) {
        if (wizardFragment == null) {
            return;
        }

        // Completion is a per-page "true" stored under HIVE_WIZARD_FRAGMENT and the page's hive
        // ID, which is the value WizardFragment.shouldBeShown reads back.
        Instance.Settings.setPrivateValue(WizardFragment.HIVE_WIZARD_FRAGMENT,
                wizardFragment.getHiveID(),
                Boolean.toString(true));
    }

    private void saveCompletedFragments() {
        for (WizardFragment fragment : mFragments) {
            if (fragment == null) {
                continue;
            }

            Instance.Settings.setPrivateValue(WizardFragment.HIVE_WIZARD_FRAGMENT,
                    fragment.getHiveID(),
                    Boolean.toString(true));
        }
    }


    @Override
    public void onBackPressed() {
        // Super is not called, so Back on the first page neither leaves nor finishes the wizard.
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    private void onNextPressed() {
        // The page decides whether Next may advance; for example, it may instead start a
        // permission request whose result later calls next.
        if (mFragments.get(mViewPager.getCurrentItem()).onAgree()) {
            next();
        }
    }

    public void next() {
        // Moving past the last page finishes the wizard.
        if (mViewPager.getCurrentItem() >= mFragments.size() - 1) {
            finishWizard();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the wizard's own request codes with at least one permission are handled here;
        // everything else goes to the superclass.
        if ((requestCode == REQUEST_CODE_PHONE ||
                requestCode == REQUEST_CODE_CONTACTS ||
                requestCode == REQUEST_CODE_MICROPHONE ||
                requestCode == REQUEST_CODE_LOCATION) &&
                permissions.length > 0) {

            boolean isPermissionGranted = true;
            List<String> manifestPermissions = Permission.getManifestPermissions();

            String checkedPermission = permissions[0];
            // Only permissions declared in the manifest count. For permissions [A, B] with results
            // [GRANTED, DENIED] and B declared, the loop stops at B with isPermissionGranted false
            // and checkedPermission B. An empty grantResults leaves the request counted as
            // granted.
            for (int i = 0; i < grantResults.length && i < permissions.length; ++i) {
                int result = grantResults[i];
                checkedPermission = permissions[i];

                if (manifestPermissions.contains(checkedPermission)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isPermissionGranted = false;
                        break;
                    }
                }
            }

            if (isPermissionGranted) {
                if (requestCode == REQUEST_CODE_CONTACTS) {
                    //address book access granted, load the contacts
                    Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
                }

                //move on once the current page no longer needs to be shown
                if (!mFragments.get(mCurrentPosition).shouldBeShown()) {
                    next();
                }
            } else {
                // From API 23, a denied permission with no rationale to show is treated as
                // prohibited, so the dialog is told that asking again will not help.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !shouldShowRequestPermissionRationale(checkedPermission)) {
                    showClarificationDialog(true, requestCode);
                } else {
                    showClarificationDialog(false, requestCode);
                }
            }

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mCurrentPosition);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The range check covers the initial -1 and an index left stale after pages were removed.
        if (mCurrentPosition >= 0 && mCurrentPosition < mFragments.size()) {
            mFragments.get(mCurrentPosition).onDeselected();
        }

        mButtonNext.setText(mFragments.get(position).getNextButtonText());

        mFragments.get(position).onSelected();
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Adapter over the activity's mFragments list, with no copy of its own, so list edits made
     * elsewhere show up after notifyDataSetChanged.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // In right-to-left layouts the pager shows pages mirrored.
            return mFragments.get(getRtlPosition(position));
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages no longer in the list report POSITION_NONE so the adapter destroys them; the
            // rest report their current index, which lets positions shift after a removal.
            int index = mFragments.indexOf(object);
            if (index < 0) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public void removeFragment(@NonNull WizardFragment fragment) {
            mFragments.remove(fragment);
            notifyDataSetChanged();
        }

        public void addFragment(@NonNull WizardFragment fragment) {
            addFragment(mFragments.size(), fragment);
        }

        public void addFragment(int index, @NonNull WizardFragment fragment) {
            // A page already present is not added a second time, but observers are still notified.
            if (!mFragments.contains(fragment)) {
                mFragments.add(index, fragment);
            }
            notifyDataSetChanged();
        }

        private int getRtlPosition(int position) {
            if (ViewUtil.API.isRtl(getContentView())) {
                // In RTL layouts, pager position 0 maps to the last list entry; for example, with
                // 4 pages, position 0 gives index 3 and position 3 gives 0.
                return mFragments.size() - 1 - position;
            } else {
                return position;
            }
        }
    }

    public void showClarificationDialog(boolean prohibited, int requestCode) {
        // Committing a dialog fragment after state is saved can throw, so the request is stored
        // and replayed by onResumeFragments.
        if (mIsStateSaved) {
            mIsShowDialogPending = true;
            mIsProhibited = prohibited;
            mRequestCode = requestCode;
        } else {
            ClarificationDialog.newInstance(prohibited, requestCode).show(getSupportFragmentManager(), "clarification");
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mIsStateSaved = false;
        if (mIsShowDialogPending) {
            mIsShowDialogPending = false;
            // Only the latest deferred request is kept, because each deferral overwrites the three
            // pending fields.
            showClarificationDialog(mIsProhibited, mRequestCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsStateSaved = true;
    }

    @Override
    public void onClarificationContinue() {
        // Continuing skips past the current page even though its permission was denied.
        next();
    }

    @Override
    public void onClarificationRetry() {
    }

    @Override
    public void onClarificationSettings() {
        Util.showAppSettings();
    }

    @Override
    public boolean shouldAskPermissionFromSdk() {
        return false;
    }

    @Override
    public void setClarificationDialog(ClarificationDialog clarificationDialog) {
        // Kept so refreshFragmentsList can dismiss the dialog when pages change.
        mClarificationDialog = clarificationDialog;
    }

    /**
     * Microphone and phone permissions are always required, and contacts only when the address
     * book is enabled. Any declared permission that is not granted makes this return true, so
     * onCreate runs the wizard again.
     */
    public static boolean isPermissionMissing() {
        List<String> manifestPermissions = Permission.getManifestPermissions();

        ArrayList<String> permissions = new ArrayList<>();

        permissions.addAll(Arrays.asList(Permissions.MICROPHONE.getPermissionStrings()));
        permissions.addAll(Arrays.asList(Permissions.PHONE.getPermissionStrings()));

        //optional permission request
        if (ContactFilterHandler.isAddressBookEnabled()) {
            permissions.addAll(Arrays.asList(Permissions.CONTACT.getPermissionStrings()));
        }

        //LOCATION is not required, there is the fragment for obtaining it

        Context context = AndroidUtil.getApplicationContext();

        for (String permission : permissions) {
            if (manifestPermissions.contains(permission) &&
                    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWizardDone() {
        // A stored value lower than WIZARD_VERSION makes the wizard count as not done.
        return GuiContext.instance().wizardDone.get() >= WIZARD_VERSION;
    }
}
