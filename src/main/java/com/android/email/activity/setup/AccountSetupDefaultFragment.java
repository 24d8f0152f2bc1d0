/*
 * Builds the first account-setup screen, which pairs a login form handled by LoginViewsProcessor
 * with a grid of mail-provider logos. onCreateView picks a portrait or landscape layout, clears
 * the suffixes stored in SetupDataFragment, and fills mEmailTypeList from an XML logo list. That
 * list is read from a config file when one exists and from the bundled asset otherwise, with an
 * optional Petal Mail entry and, for the config file, an Exchange entry placed first or last. The
 * same parse builds a comma-joined suffix string that is handed to the login views.
 * LogoImageAdapter renders the list; the click listener stores the chosen item's suffixes in setup
 * data, then either starts Petal Mail or OAuth login, or sets the flow account type and notifies
 * the activity through Callback.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.PetalMailHelper;
import com.android.email.activity.UiUtilities;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.entity.EmailTypeEntity;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.mail.utils.EmailOperatorCustomization;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * UI for account basics fragment.
 *
 */
public class AccountSetupDefaultFragment extends AccountSetupFragment {
    /**
     * XML element name of one logo entry; each occurrence is turned into a grid item by
     * parseGridLogoList.
     */
    private static final String GRID_LOGO_LIST_ITEM = "logo_item";

    /**
     * XML root element name; its start tag supplies mDisplayImage and mOtherSupportSuffixes, and
     * its end tag stops parsing.
     */
    private static final String GRID_LOGO_LIST = "logo_list";

    private static final String TAG = "AccountSetupDefaultFragment";

    /**
     * Created in onCreateView, so it is null before the view exists; the state callbacks check for
     * that.
     */
    private LoginViewsProcessor mLoginViewsProcessor;

    /**
     * A grid view for showing EmailTypeEntity.
     */
    private GridView mLogoGridView;

    /**
     * Reads mEmailTypeList directly, so it must be notified after that list is refilled.
     */
    private LogoImageAdapter mLogoAdapter;

    /**
     * Grid contents in display order; a grid position indexes this list in getView and
     * onItemClick.
     */
    private ArrayList<EmailTypeEntity> mEmailTypeList;

    /**
     * Suffixes of every parsed item, each followed by a comma, then the Exchange suffixes and
     * mOtherSupportSuffixes; recreated on each findLogoItem call.
     */
    private StringBuilder mDefaultSupportSuffixes;

    /**
     * True unless the root's displayimage attribute is exactly "false"; when false, grid cells get
     * no icon or content description.
     */
    private boolean mDisplayImage;

    /**
     * Becomes null when the root has no otherSupportSuffixes attribute, which the
     * TextUtils.isEmpty check tolerates.
     */
    private String mOtherSupportSuffixes = "";

    /**
     * Display name of the Exchange item; onItemClick compares the clicked name with it to detect
     * Exchange.
     */
    private String mAccountGuideText;

    /**
     * Kept so the column layout can be redone after a configuration change.
     */
    private View mSetUpContentView;

    // Name:LogoValue, Value:DisplayName.
    private Map<String, String> mLogoItemDisplayNameMap;

    /**
     * Creates instance for AccountSetupDefaultFragment.
     *
     * @return instance of AccountSetupDefaultFragment object.
     */
    static AccountSetupDefaultFragment newInstance() {
        return new AccountSetupDefaultFragment();
    }

    /**
     * Get LoginViewsProcessor for account login view.
     *
     * @return loginViewsProcessor The target LoginViewsProcessor for account login view.
     */
    public LoginViewsProcessor getLoginViewsProcessor() {
        return mLoginViewsProcessor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = initLayoutView(inflater, container);
        mSetUpContentView = view.findViewById(R.id.setup_content);
        AccountSetupFragment.setColumnsLayout(getActivity(), mSetUpContentView);

        if (mButtonGroup != null) {
            mButtonGroup.setVisibility(View.GONE);
        }

        // Resets any provider suffixes chosen earlier, so a fresh screen starts with no provider
        // selected in setup data.
        SetupDataFragment fragment = getSetupData();
        if (fragment != null) {
            fragment.setEmailSupportSuffixes("");
            fragment.setEmailDefaultSuffixValue("");
        }

        getActivity().setTitle(R.string.account_login_basics_title);
        mLoginViewsProcessor = new LoginViewsProcessor(getActivity());
        mLoginViewsProcessor.initAndSetViews(isEasAccount(), view, true, savedInstanceState);

        // Must run before the suffix refresh below: it is the step that creates
        // mDefaultSupportSuffixes, and calling toString on it earlier would hit null.
        initGridLogoView(view);
        setPreviousButtonVisibility(View.GONE);
        setNextButtonVisibility(View.GONE);
        // Exchange (EAS) flows hide the logo grid and offer only the Exchange suffixes to the
        // email field.
        if (isEasAccount()) {
            mLogoGridView.setVisibility(View.GONE);
            mLoginViewsProcessor.refreshEmailViewSuffixes(
                    getString(R.string.account_setup_account_type_exchange_support_suffixes));
        } else {
            mLoginViewsProcessor.refreshEmailViewSuffixes(mDefaultSupportSuffixes.toString());
        }
        return view;
    }

    /**
     * Configure the default setup panel contents when the screen rotates.
     *
     * @param newConfig The configuration changed to apply.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AccountSetupFragment.setColumnsLayout(getActivity(), mSetUpContentView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Screen capture is disabled only when the host is AccountSetupFinal.
        if (activity instanceof AccountSetupFinal) {
            ScreenShotUtils.disableScreenCapture(activity.getWindow(), true);
        }
    }

    /**
     * Delay changing the fields of the login views, so do
     * the field validation after the state has been restored.
     *
     * @param savedInstanceState Bundle for saving current process.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Validation waits until restored text is back in the fields; the null check covers a view
        // that was never created.
        if (mLoginViewsProcessor != null) {
            mLoginViewsProcessor.validateFields();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLoginViewsProcessor != null) {
            mLoginViewsProcessor.saveInstanceState(outState);
        }
    }

    /**
     * Visibility changes apply only to non-EAS accounts in the portrait layout outside top/bottom
     * split multi-window; otherwise the grid is left as it is.
     */
    public void updateLogoItemContainerVisibility(int visibility) {
        if (!isEasAccount() && mLogoGridView != null
                && !Utils.isLoadLandscapeLayout(getActivity())
                && !HwMultiWindowHelper.isUpDownMultiWindowMode(getActivity())) {
            mLogoGridView.setVisibility(visibility);
        }

    }

    /**
     * Order matters: the name map must exist before updateLogoItem, which looks names up in it,
     * and the list must be filled before setGridViewNumColumns, which sizes columns by list
     * length.
     */
    private void initGridLogoView(View view) {
        mLogoAdapter = new LogoImageAdapter(this.getContext());
        initLogoValueDisplayNameMap();
        updateLogoItem();
        mLogoGridView = (GridView) UiUtilities.getView(view, R.id.logo_grid_view);
        // A transparent selector removes the default highlight on tapped cells.
        mLogoGridView.setSelector(getContext().getDrawable(
                android.R.color.transparent));
        setGridViewNumColumns();
        mLogoGridView.setAdapter(mLogoAdapter);
        LogoListOnItemClickListener listener = new LogoListOnItemClickListener();
        mLogoGridView.setOnItemClickListener(listener);
    }

    private void initLogoValueDisplayNameMap() {
        if (mLogoItemDisplayNameMap == null) {
            mLogoItemDisplayNameMap = new HashMap<>();
        }
        String[] logoValueArray = getResources().getStringArray(R.array.logo_value_array);
        String[] logoDisplayNameArray =
                getResources().getStringArray(R.array.logo_display_name_array);
        // On a length mismatch the map gets no new entries, so items with an empty displayname end
        // up with an empty name.
        if (logoValueArray.length != logoDisplayNameArray.length) {
            LogUtils.warn(TAG, "The logo value and display name array length is not equal, "
                    + "just return");
            return;
        }
        for (int i = 0; i < logoValueArray.length; i++) {
            mLogoItemDisplayNameMap.put(logoValueArray[i], logoDisplayNameArray[i]);
        }
    }

    private void updateLogoItem() {
        if (mEmailTypeList == null) {
            mEmailTypeList = new ArrayList<>();
        }
        // Clearing first keeps a repeat call from duplicating entries.
        mEmailTypeList.clear();
        initGridLogoItem();
        // When device policy disallows POP3/IMAP, the parsed entries are dropped and only Exchange
        // is shown, though the suffix string built during parsing is still completed below.
        if (!MdmPolicyManager.getInstance().isAllowPop3Imap()) {
            LogUtils.info(TAG, "updateLogoItem->disallow imap/pop3.");
            mEmailTypeList.clear();
            addExchangeSource();
        }
        mLogoAdapter.notifyDataSetChanged();
        updateDefaultSupportSuffixes();
    }

    // Update the suffix supported for account.
    private void updateDefaultSupportSuffixes() {
        String exchangeSupportSuffixes =
                getString(R.string.account_setup_account_type_exchange_support_suffixes);
        // Each parsed suffix already ends with a comma, so the Exchange suffixes join directly;
        // for one item "@a.com" the result starts "@a.com," followed by the Exchange suffixes.
        mDefaultSupportSuffixes.append(exchangeSupportSuffixes);
        if (!TextUtils.isEmpty(mOtherSupportSuffixes)) {
            mDefaultSupportSuffixes.append(",").append(mOtherSupportSuffixes);
        }
    }

    private void initGridLogoItem() {
        File file = new File(getGridLogoConfigPath());
        // With a config file, Exchange goes first unless customization moves it after the parsed
        // items; with only the bundled asset, no Exchange entry is added here.
        if (file.exists()) {
            if (!EmailOperatorCustomization.isExchangePositionCustomized(getActivity())) {
                addExchangeSource();
            }
            findLogoItem(false);
            if (EmailOperatorCustomization.isExchangePositionCustomized(getActivity())) {
                addExchangeSource();
            }
        } else {
            findLogoItem(true);
        }
    }

    private void addExchangeSource() {
        mAccountGuideText = this.getString(R.string.account_setup_account_type_exchange_action);
        String mExchangeSourceSuffixesValue = this.getString(
                R.string.account_setup_account_type_exchange_support_suffixes);
        // Passes an empty value so the entry clears the null check in addGridLogoListItem while
        // having no default suffix.
        addGridLogoListItem(HwUtils.drawableToBitmap(getActivity().getDrawable(R.drawable.ic_exchange)),
                mAccountGuideText, mExchangeSourceSuffixesValue, "");
    }

    private String getGridLogoConfigPath() {
        return AccountSettingsUtils.getXmlPathEmailLogoList();
    }

    /**
     * Finds the logo items and adds them to the grid view.
     */
    private void findLogoItem(boolean isInternal) {
        InputStream inputStream = null;
        // Reset before parsing because parseGridLogoList appends to it.
        mDefaultSupportSuffixes = new StringBuilder();
        try {
            XmlPullParser xmlPullParser;
            if (isInternal) {
                inputStream = getContext().getAssets().open("email_logo_list.xml");
            } else {
                inputStream = new FileInputStream(getGridLogoConfigPath());
            }
            xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, null);
            // Get the root->logo_list
            int eventType = xmlPullParser.next();
            // Petal Mail goes ahead of the parsed items but after any Exchange entry added before
            // this call.
            addPetalMailLogoListItem();
            // Each branch advances the parser once; the loop ends at END_DOCUMENT or the closing
            // logo_list tag, so anything after the root's end is ignored.
            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType == XmlPullParser.START_TAG
                        && GRID_LOGO_LIST.equals(xmlPullParser.getName())) {
                    // A missing attribute gives null, which does not equal "false", so images are
                    // shown by default.
                    mDisplayImage = !("false".equals(xmlPullParser.
                            getAttributeValue(null, "displayimage")));
                    mOtherSupportSuffixes = xmlPullParser.getAttributeValue(
                            null, "otherSupportSuffixes");
                    eventType = xmlPullParser.next();
                } else if (eventType == XmlPullParser.START_TAG
                        && GRID_LOGO_LIST_ITEM.equals(xmlPullParser.getName())) {
                    parseGridLogoList(isInternal, xmlPullParser);
                    eventType = xmlPullParser.next();
                } else if (eventType == XmlPullParser.END_TAG
                        && GRID_LOGO_LIST.equals(xmlPullParser.getName())) {
                    break;
                } else {
                    LogUtils.debug(TAG, "findHelpItem-> do nothing");
                    eventType = xmlPullParser.next();
                }
            }
        } catch (IOException e) {
            // On a read or parse error the items and suffixes gathered before the failure stay in
            // place.
            LogUtils.error(TAG, "FileNotFoundException : could not find xml file");
        } catch (XmlPullParserException e) {
            LogUtils.error(TAG, "parse xml file failed");
        } finally {
            // The stream is closed on success and on both error paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.error(TAG, "An error occurs attempting to close this stream!");
                }
            }
        }
    }

    private void parseGridLogoList(boolean isInternal, XmlPullParser xmlPullParser) {
        String image = xmlPullParser.getAttributeValue(null, "image");
        String supportSuffixes = xmlPullParser.getAttributeValue(null, "supportSuffixes");
        String value = xmlPullParser.getAttributeValue(null, "value");
        // Without a supportSuffixes attribute, the item's value serves as its only suffix.
        if (supportSuffixes == null) {
            supportSuffixes = value;
        }
        // Suffixes are recorded before addGridLogoListItem runs, so an item later skipped for a
        // missing displayname still contributes them.
        mDefaultSupportSuffixes.append(supportSuffixes).append(",");
        // Items without an image attribute get a null bitmap, leaving the icon empty.
        Bitmap bitmap = image == null ? null : getBitmap(image, isInternal);
        String displayname = xmlPullParser.getAttributeValue(null, "displayname");
        addGridLogoListItem(bitmap, displayname, supportSuffixes, value);
    }

    private void addPetalMailLogoListItem() {
        // A fixed entry whose icon comes from a bundled drawable.
        if (PetalMailHelper.isSupportPetalMailFeature()) {
            EmailTypeEntity entity = new EmailTypeEntity();
            entity.setLogoImage(getBitmap("ic_petaimail.png", true));
            entity.setDisplayName("Petal Mail");
            entity.setSupportSuffixes("@petalmail.com");
            entity.setDefaultSuffixValue("@petalmail.com");
            mEmailTypeList.add(entity);
        }
    }

    private void addGridLogoListItem(Bitmap bitmap, String displayName, String supportSuffixes,
                                     String value) {
        // Entries missing a display name or value are skipped; an empty string passes.
        if (displayName == null || value == null) {
            return;
        }
        EmailTypeEntity entity = new EmailTypeEntity();
        entity.setLogoImage(bitmap);
        // An empty displayname is replaced by the name mapped to the value in logo_value_array, or
        // by "" if the value is unknown.
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(value)) {
            displayName = mLogoItemDisplayNameMap.containsKey(value)
                    ? mLogoItemDisplayNameMap.get(value) : "";
        }
        entity.setDisplayName(displayName);
        entity.setSupportSuffixes(supportSuffixes);
        entity.setDefaultSuffixValue(value);
        mEmailTypeList.add(entity);
    }

    private Bitmap getBitmap(String image, boolean isInternal) {
        String bitmapPath;
        Bitmap bitmap;
        // Bundled files resolve to drawables; external files are looked up through the config path
        // and fall back to the drawable of the same name when absent.
        if (isInternal) {
            bitmap = getInternalResourceBitmap(image);
        } else {
            String defaultFile = "/data/cust/email/" + image;
            String srcFile = "email/" + image;
            bitmapPath = AccountSettingsUtils.getCfgFilePath(srcFile, defaultFile);
            File bitmapFile = new File(bitmapPath);
            if (!bitmapFile.exists()) {
                bitmap = getInternalResourceBitmap(image);
            } else {
                bitmap = BitmapFactory.decodeFile(bitmapPath);
            }
        }
        return bitmap;
    }

    private Bitmap getInternalResourceBitmap(String image) {
        // The extension is cut off to get the resource name, so "ic_petaimail.png" becomes
        // "ic_petaimail"; a name without a dot yields null.
        int imageIndex = image.lastIndexOf(".");
        if (imageIndex < 0) {
            return null;
        }
        int imageId = this.getContext().getResources().getIdentifier(image.substring(0, imageIndex),
                "drawable", this.getContext().getPackageName());
        Bitmap bitmap = null;
        // getIdentifier returns 0 when no drawable has that name, giving a null bitmap.
        if (imageId != 0) {
            bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), imageId);
        }
        return bitmap;
    }

    private View initLayoutView(LayoutInflater inflater, ViewGroup container) {
        View view;
        if (Utils.isLoadLandscapeLayout(getActivity())) {
            view = inflateTemplatedView(inflater, container,
                    R.layout.account_setup_default_land, -1);
        } else {
            view = inflateTemplatedView(inflater, container,
                    R.layout.account_setup_default, -1);
        }
        return view;
    }

    // Set the number of columns for grid view.
    private void setGridViewNumColumns() {
        // Starts at 8 columns and drops to 4 on phones or windows narrower than 600, then evens
        // out rows: with 4 columns and 5 items, rows = (4+5-1)/4 = 2 and columns = (5+2-1)/2 = 3;
        // with 10 items, rows = 3 and columns stay 4. The variable bestRows holds the column count
        // throughout.
        int clomns = 8;
        if (Utils.isPhoneUiMode(getResources())
                || !Utils.isWindowWidthEnough(600, getActivity())) {
            clomns = 4;
        }

        int emailTypeSize = mEmailTypeList.size();
        int bestRows = clomns;
        // At or below the limit every item sits in one row, so an empty list sets zero columns.
        if (emailTypeSize <= clomns) {
            bestRows = emailTypeSize;
        } else {
            int rows = (bestRows + emailTypeSize - 1) / bestRows;
            if (rows > 0) {
                bestRows = (emailTypeSize + rows - 1) / rows;
            }
        }
        mLogoGridView.setNumColumns(bestRows);
    }

    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(inMultiWindowMode, newConfig);
        // Records the mode globally so later layout checks see it.
        Utils.setInMultiWindowMode(inMultiWindowMode);
    }

    /**
     * Callback for when a email logo item is clicked.
     */
    public interface Callback {
        /**
         * Called when a item is clicked.
         *
         */
        void onLogoItemClicked();
    }

    /**
     * An adapter for email type logos in the grid view.
     */
    private class LogoImageAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        /**
         * Creates a new LogoImageAdapter.
         */
        LogoImageAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count follows mEmailTypeList, so the grid changes only after
            // notifyDataSetChanged.
            return mEmailTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the entity; callers index mEmailTypeList
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; only new cells are inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_logo_item, parent, false);
            }

            EmailTypeEntity entity = mEmailTypeList.get(position);
            if (entity != null) {
                TextView name = convertView.findViewById(R.id.name);
                if (name != null) {
                    setDisplayName(entity, name);
                    setNameTextSize(name);
                }

                // Icon and content description are set only when images are enabled.
                if (mDisplayImage) {
                    setDescription(convertView, name, entity);
                }
            }

            return convertView;
        }

        private void setDisplayName(EmailTypeEntity entity, TextView name) {
            String displayName = entity.getDisplayName();
            // A Petal Mail suffix overrides the stored name with the string resource.
            if (Utility.isPetalMailAddress(entity.getDefaultSuffixValue())) {
                displayName = getActivity().getResources().getString(
                        R.string.petalmail_logo_description);
            }
            name.setText(displayName);
        }

        private void setNameTextSize(TextView name) {
            // Only at large font scales: the default body size is divided by the current scale to
            // undo scaling, then multiplied by 1.45 in pixels, so 28px at scale 2 gives 14 * 1.45
            // = 20.3px; scale 0 uses the current text size instead.
            if (Utils.isBigFontScale()) {
                int id = HwUtils.getAttrResId(AccountSetupDefaultFragment.this.getContext(),
                        33620202, R.dimen.emui_text_size_body3);
                float defaultSize = AccountSetupDefaultFragment.this.getContext().
                        getResources().getDimension(id);
                float curScale = Utils.getFontScale();
                float anchor = (curScale == 0) ? name.getTextSize() : defaultSize / curScale;
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, anchor * 1.45f);
            }
        }

        private void setDescription(View convertView, TextView name, EmailTypeEntity entity) {
            ImageView iconImage = convertView.findViewById(R.id.icon);
            if (iconImage == null) {
                return;
            }
            iconImage.setImageBitmap(entity.getLogoImage());
            // The description is the suffix text after the mail prefix; "gmail.com" is respelled
            // with a space so speech output reads it as two words.
            String description = CommonHelper.getStringAfterMailPrefix(
                    entity.getDefaultSuffixValue());
            if ("gmail.com".equalsIgnoreCase(description)){
                description = "g mail.com";
            }
            // When a visible name exists, the icon gets only "." as its description, leaving the
            // name to the text view.
            if (name != null && !TextUtils.isEmpty(name.getText())) {
                iconImage.setContentDescription(".");
            } else {
                iconImage.setContentDescription(description);
            }
        }
    }

    /**
     * Log on exchange account when clicking exchange item;
     * Login petalmail account when clicking petalmail item;
     * Login other account when clicking other item.
     *
     */
    private class LogoListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rapid repeated taps on the grid are ignored.
            if (parent != null && DoubleClickUtil.isDoubleClick(parent.getId())) {
                return;
            }
            SetupDataFragment fragment = getSetupData();
            // The position indexes mEmailTypeList, the adapter's backing list.
            EmailTypeEntity entity = mEmailTypeList.get(position);
            if (fragment == null || entity == null) {
                LogUtils.warn(TAG, "setupData or email type is null");
            } else {
                String defaultSuffixValue = entity.getDefaultSuffixValue();
                // Save the inputted email type suffix for later use.
                fragment.setEmailSupportSuffixes(entity.getSupportSuffixes());
                // Both suffix values are stored before branching, so the Petal Mail, OAuth and
                // normal paths all see them in setup data.
                fragment.setEmailDefaultSuffixValue(defaultSuffixValue);

                boolean isPetalMailAccount =
                        PetalMailHelper.isSupportPetalMailFeature(defaultSuffixValue);
                // Petal Mail resets its login state, hands login to the processor, reports the
                // event and returns without calling Callback.
                if (isPetalMailAccount) {
                    PetalMailHelper.getInstance().setLoginPetalMailState(false);
                    mLoginViewsProcessor.loginPetalMail(true);
                    EmailBigDataReport.reportData(1096,
                            "{ITEM_TYPE:%s}",
                            defaultSuffixValue);
                    return;
                } else if (OAuth2Utils.isSupportOAuth20(defaultSuffixValue)) {
                    LogUtils.info(TAG, "appauth->onItemClick->login gmail account.");
                    OAuth2Utils.startLoginActivityByEmailAddress(getActivity(),
                            defaultSuffixValue);
                    if (OAuth2Utils.isGmailAccount(defaultSuffixValue)) {
                        EmailBigDataReport.reportData(
                                1096,
                                "{ITEM_TYPE:%s}",
                                defaultSuffixValue);
                    }
                    return;
                }
                // Exchange is recognized when the name equals mAccountGuideText or the literal
                // "Exchange"; all other items use the plain email account type.
                boolean isClickExchange = false;
                if (!TextUtils.isEmpty(entity.getDisplayName())
                        && entity.getDisplayName().equals(mAccountGuideText)) {
                    isClickExchange = true;
                }
                if (!"Exchange".equals(entity.getDisplayName()) && !isClickExchange) {
                    fragment.setFlowAccountType("com.android.email");
                } else {
                    fragment.setFlowAccountType("com.android.email.exchange");
                }

                // The activity is notified only if it implements Callback; otherwise the click
                // only updates setup data.
                if (getActivity() instanceof Callback) {
                    ((Callback) getActivity()).onLogoItemClicked();
                }
            }
        }
    }
}
