/*
 * Builds the list of attachment sources for the compose panel and starts the matching picker when
 * one is chosen. Gallery, camera, file manager, music and sound recorder each get an entry, in
 * that order, if their app is installed, and a document entry always follows, so the list holds
 * one to six items. Each entry's type is also the request code passed to startActivityForResult on
 * the callback's fragment. Choosing a type first checks the permissions it needs; when a request
 * has to be made, the command waits in mCommand until onPermissionGranted replays it.
 */
package com.huawei.mail.conversation.composepanel;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.CaptureImage;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.AttachmentHelper;
import com.huawei.mail.ui.FilesActivity;
import com.huawei.mail.utils.AttachmentAreaUtils;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;

/**
 * 数据层，用于加载显示底部编辑面板中的图标
 */
public class AttachmentTypeData implements PermissionUtils.InterPermissionGrantedHandler {

    private static final String LOG_TAG = "AttachmentTypeData";

    /**
     * These request codes double as type ids: AttachmentType.getType returns one of them and
     * onTypeSelectedAndPermissionGranted switches on it.
     */
    private static final int REQUEST_CODE_SELECT_GALLERY = 1010;

    private static final int REQUEST_CODE_SELECT_CAMERA = 1011;

    private static final int REQUEST_CODE_SELECT_FILES = 1012;

    private static final int REQUEST_CODE_SELECT_FILE = 1013;

    private static final int REQUEST_CODE_SELECT_RECORDING = 1014;

    private static final int REQUEST_CODE_SELECT_AUDIO = 1015;

    private static final int REQUEST_CODE_SELECT_CAMERA_CALL = 1016;

    private static final int PERMISSIONS_REQUEST_CALL_CONTACTS = 212;

    private static final int PERMISSIONS_REQUEST_STORAGE = 201;

    /**
     * Cap on how many items one pick may return, sent both to the file manager and to
     * FilesActivity.
     */
    private static final int MAX_SELECT_COUNT = 20;

    // 附件总大小上限
    private static final long MAX_COMPOSE_SIZE = 26214400L;

    // 为正文预留的大小
    private static final long CONTENT_RESERVE_SIZE = 102400L;

    /**
     * Fixed package whose installed app supplies the camera entry's label and icon.
     */
    private static final String CAMERA_PACKAGE_NAME = "com.huawei.camera";

    private int mDesktopIconWidth;

    private int mDesktopIconHeight;

    /**
     * Only the first entry is read; the wildcard MIME type lets the pickers offer files of any
     * type.
     */
    static final String[] ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES = {"*/*"};

    private ArrayList<AttachmentType> mAttachmentTypes = new ArrayList<>();

    /**
     * Supplies the fragment that launches the pickers, the current attachment size total and the
     * call action.
     */
    private final ChatListComposePanel.Callback mCallback;

    /**
     * Command held while a permission request is pending, so that onPermissionGranted knows what
     * to run; choosing the camera never sets it.
     */
    private int mCommand = 0;

    public AttachmentTypeData(ChatListComposePanel.Callback callback) {
        mCallback = callback;
        initData();
    }

    private void initData() {
        PackageManager packageManager = mCallback.getFragment().getActivity().getPackageManager();
        // Index 0 is the icon width and index 1 the height; every entry's bitmap is drawn at this
        // size.
        int[] desktopIconSize = AttachmentAreaUtils.setDesktopIconSize();
        mDesktopIconWidth = desktopIconSize[0];
        mDesktopIconHeight = desktopIconSize[1];

        addItem(packageManager, REQUEST_CODE_SELECT_GALLERY);
        addItem(packageManager, REQUEST_CODE_SELECT_CAMERA);
        addItem(packageManager, REQUEST_CODE_SELECT_FILES);
        addItem(packageManager, REQUEST_CODE_SELECT_AUDIO);
        addItem(packageManager, REQUEST_CODE_SELECT_RECORDING);

        // 文档选项
        Context appContext = mCallback.getFragment().getContext();
        // The document entry does not depend on any installed app and uses a bundled icon,
        // mirrored for right-to-left languages.
        int mAttachmentIcon = CommonHelper.isDeviceUsingRtlLanguage(appContext) ? R.drawable.rtl_ic_compose_document : R.drawable.ic_compose_document;
        Bitmap setImgSBitmap = Utils.drawableToBitmap(appContext, appContext.getDrawable(mAttachmentIcon), mDesktopIconWidth, mDesktopIconHeight);
        AttachmentType fileType = new AttachmentType(REQUEST_CODE_SELECT_FILE,
                true, appContext.getResources().getString(R.string.documents), setImgSBitmap);
        mAttachmentTypes.add(fileType);
    }

    /**
     * 根据类型对应的APP添加选项
     *
     * @param packageManager 包管理器
     * @param type           类型
     */
    private void addItem(PackageManager packageManager, int type) {
        String intentPackageName = getIntentPackageNameByType(type);
        try {
            if (packageManager != null) {
                // getApplicationInfo throws NameNotFoundException for a missing package, which
                // skips the item. Packages uninstalled with their data kept are not matched.
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(intentPackageName, 0);
                // These entries are always enabled, and their label and icon come from the
                // installed app, scaled to the desktop icon size.
                if (applicationInfo != null) {
                    AttachmentTypeData.AttachmentType attachmentType =
                            new AttachmentTypeData
                                    .AttachmentType(type, true,
                                    applicationInfo.loadLabel(packageManager).toString(),
                                    Utils.drawableToBitmap(HwUtils.getAppContext(), applicationInfo.loadIcon(packageManager),
                                            mDesktopIconWidth, mDesktopIconHeight));
                    mAttachmentTypes.add(attachmentType);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.warn(LOG_TAG, "addItem -> e" + e);
        }
    }

    public ArrayList<AttachmentType> getData() {
        return mAttachmentTypes;
    }

    /**
     * 处理选择事件
     *
     * @param activity 所属Activity
     * @param command  所选择类型
     */
    void onAttachmentTypeSelected(Activity activity, int command) {
        // 拍照添加附件，不需要申请存储权限
        if (command == REQUEST_CODE_SELECT_CAMERA) {
            onTypeSelectedAndPermissionGranted(command);
            return;
        }

        // Stored before the check so the later permission callback can replay the same command.
        mCommand = command;
        String[] permissionsList;
        int permissionsRequest;
        // The call entry needs the call and contacts permissions; every other type asks for
        // storage read and write.
        if (mCommand == REQUEST_CODE_SELECT_CAMERA_CALL) {
            permissionsList = PermissionUtils.getCallContactsPermissionsList();
            permissionsRequest = PERMISSIONS_REQUEST_CALL_CONTACTS;
        } else {
            // 其他类型需要申请存储权限
            permissionsList = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            permissionsRequest = PERMISSIONS_REQUEST_STORAGE;
        }
        boolean isPermissionGranted = PermissionUtils.isPermissionListGranted(permissionsList, activity);
        if (!isPermissionGranted) {
            // When permissions are missing and the activity cannot hold a grant handler, the
            // choice is dropped with no request made.
            if (activity instanceof PermissionUtils.InterPermissionHandlerSetGet) {
                PermissionUtils.InterPermissionHandlerSetGet permissionHandlerSetGet = (PermissionUtils.InterPermissionHandlerSetGet) activity;
                permissionHandlerSetGet.setPermissionGrantedHandler(this);
                //下面申请如果成功，就回调onPermissionGranted
                PermissionUtils.checkPermissions(activity, permissionsList, permissionsRequest);
            }
        } else {
            // Permissions are already granted, so the command runs at once and onPermissionGranted
            // is not involved.
            onTypeSelectedAndPermissionGranted(mCommand);
        }
    }

    private void onTypeSelectedAndPermissionGranted(int command) {
        switch (command) {
            case REQUEST_CODE_SELECT_RECORDING:
                addAttachment(REQUEST_CODE_SELECT_RECORDING);
                break;
            case REQUEST_CODE_SELECT_AUDIO:
                addAttachment(REQUEST_CODE_SELECT_AUDIO);
                break;
            case REQUEST_CODE_SELECT_GALLERY:
                addAttachment(REQUEST_CODE_SELECT_GALLERY);
                break;
            case REQUEST_CODE_SELECT_CAMERA:
                // The photo may use what is left of the cap after the existing attachments and the
                // body reserve. Example: attachments of 20,000,000 bytes leave 26,214,400 -
                // 20,000,000 - 102,400 = 6,112,000 bytes, while attachments of 26,200,000 bytes
                // leave a negative value and no camera opens.
                takePhotoAttachment(MAX_COMPOSE_SIZE -
                        getTotalAttachmentSize() -
                        CONTENT_RESERVE_SIZE);
                break;
            case REQUEST_CODE_SELECT_FILES:
                // Two pick actions are tried in turn against the file manager package; the generic
                // picker aimed at that package is used only when neither action resolves to an
                // activity.
                String handlerPkg = HwUtils.getFileManagerPackageName();
                if (openNewFileSelectorIfExist("com.huawei.hidisk.intent.action.PICK", handlerPkg, command)) {
                    break;
                } else if (openNewFileSelectorIfExist("hidisk.intent.action.PICK", handlerPkg, command)) {
                    break;
                } else {
                    addAttachment(REQUEST_CODE_SELECT_FILES);
                }
                break;
            case REQUEST_CODE_SELECT_FILE: {
                // 打开文件选择页面
                Intent intent = new Intent(mCallback.getFragment().getContext(), FilesActivity.class);
                intent.putExtra("extra_enter_from_compose", true);
                intent.putExtra("max-select-count", MAX_SELECT_COUNT);
                Utils.safeStartActivityForResult(mCallback.getFragment(), intent, REQUEST_CODE_SELECT_FILE);
                break;
            }
            case REQUEST_CODE_SELECT_CAMERA_CALL:
                mCallback.startHiCall();
                break;
            default:
                break;
        }
    }

    private boolean openNewFileSelectorIfExist(String action, String handlerPkg, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(handlerPkg);
        intent.putExtra("key_pick_num", MAX_SELECT_COUNT);

        // Returns true whenever a matching activity exists, even if starting it throws; in that
        // case DocumentsUI is tried instead, and the caller does not try the next action.
        if (HwUtils.checkActivityMatched(mCallback.getFragment().getContext(), intent)) {
            try {
                mCallback.getFragment().startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException | SecurityException e) {
                LogUtils.error(LOG_TAG, " open new file selector fail, try add attachment via DocumentsUI" + e);
                addAttachmentViaDocumentsUI();
            }
            return true;
        }

        return false;
    }

    private void takePhotoAttachment(long remainingSpace) {
        // Any earlier temporary capture file is deleted first, even when there is no room left and
        // no capture starts.
        CaptureImage.deleteTempMediaFile();
        if (remainingSpace <= 0) {
            return;
        }
        CaptureImage.captureImage(mCallback.getFragment(), REQUEST_CODE_SELECT_CAMERA, remainingSpace);
    }

    private long getTotalAttachmentSize() {
        return mCallback.getAllAttachmentSize();
    }

    private void addAttachment(int addAttachment) {
        // create an intent that will ultimately launch the file selector of the given type
        Intent intent = AttachmentHelper.createAttachmentPickIntent(getIntentPackageNameByType(addAttachment),
                ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES[0]);
        try {
            LogUtils.info(LOG_TAG, "addAttachment");
            mCallback.getFragment().startActivityForResult(intent, addAttachment);
        } catch (ActivityNotFoundException | SecurityException e) {
            addAttachmentViaDocumentsUI();
        }
    }

    private String getIntentPackageNameByType(int type) {
        String intentPackageName;
        switch (type) {
            case REQUEST_CODE_SELECT_GALLERY:
                intentPackageName = HwUtils.getGalleryPackageName();
                break;
            case REQUEST_CODE_SELECT_CAMERA:
                intentPackageName = CAMERA_PACKAGE_NAME;
                break;
            case REQUEST_CODE_SELECT_FILES:
                intentPackageName = HwUtils.getFileManagerPackageName();
                break;
            case REQUEST_CODE_SELECT_AUDIO:
                intentPackageName = HwUtils.getMusicPackageName();
                break;
            case REQUEST_CODE_SELECT_RECORDING:
                intentPackageName = HwUtils.getSoundRecorderPackageName();
                break;
            default:
                // Every other code, including the document and call entries, which have no app of
                // their own, lands here.
                intentPackageName = "";
        }
        return intentPackageName;
    }

    private void addAttachmentViaDocumentsUI() {
        // create an intent that will ultimately launch DocumentsUI
        Intent intent = AttachmentHelper.createDocumentsUIIntent(ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES[0]);
        try {
            // Results from DocumentsUI come back under the gallery request code whichever type led
            // here; a failure to start is only logged.
            mCallback.getFragment().startActivityForResult(intent, REQUEST_CODE_SELECT_GALLERY);
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.error(LOG_TAG, "addAttachmentViaDocumentsUI->add attachment fail" + e);
        }
    }

    @Override
    public void onPermissionGranted() {
        // Runs once the permissions requested in onAttachmentTypeSelected are granted, carrying
        // out the command stored in mCommand at that time.
        onTypeSelectedAndPermissionGranted(mCommand);
    }

    /**
     * One grid entry: its type, which is also its request code, whether it responds to taps, its
     * title and its icon bitmap; all fields are set only in the constructor.
     */
    static class AttachmentType {
        // 标记每个选项的类型
        private int mType;

        private boolean mIsEnabled;

        // 展示的标题
        private String mTextSource;

        private Bitmap mImageSource;

        AttachmentType(int type, boolean isEnabled, String textSource, Bitmap bitmap) {
            mType = type;
            mIsEnabled = isEnabled;
            mTextSource = textSource;
            mImageSource = bitmap;
        }

        public int getType() {
            return mType;
        }

        public boolean isEnabled() {
            return mIsEnabled;
        }

        public String getTextSource() {
            return mTextSource;
        }

        public Bitmap getImageSource() {
            return mImageSource;
        }
    }
}
