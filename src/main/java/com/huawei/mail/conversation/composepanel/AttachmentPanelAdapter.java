/*
 * Builds the ViewPager pages for the compose panel's attachment-type grid. The type list is split
 * into pages of columns times rows items, and each page is a GridView with its own
 * AttachmentTypeAdapter. All pages are inflated once in the constructor and then reused. Grid
 * geometry is read from the Callback during construction, and taps on enabled items are reported
 * back to it with the item's type code.
 */
package com.huawei.mail.conversation.composepanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.uikit.hwviewpager.widget.HwPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：适配器，用于显示底部编辑面板中的GridView页面
 */
public class AttachmentPanelAdapter extends HwPagerAdapter implements AdapterView.OnItemClickListener {
    public AttachmentPanelAdapter(Context context, Callback callback, List<AttachmentTypeData.AttachmentType> data) {
        mContext = context;
        mCallback = callback;
        // mContext and mCallback have to be set before this call, because building the pages
        // inflates with the context and asks the callback for the grid size.
        mPagers = initAttachmentPagers(data);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity; destroyItem only removes it from the container, so the same view can be added
        // again later.
        View pager = mPagers.get(position);
        container.addView(pager);
        return pager;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View pager = mPagers.get(position);
        container.removeView(pager);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return mPagers.size();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Items that are not AttachmentType, and types that are disabled, are ignored.
        if (item instanceof AttachmentTypeData.AttachmentType) {
            AttachmentTypeData.AttachmentType type = (AttachmentTypeData.AttachmentType) item;
            if (type.isEnabled()) {
                mCallback.onAttachmentTypeSelected(type.getType());
            }
        }
    }

    public int getAttachmentColumnHeight() {
        if (mPagers.isEmpty()) {
            return 0;
        }
        // Measures the first cell of the first page with spec 0, an UNSPECIFIED spec, to get its
        // natural height; with no pages the result is 0.
        GridView gv = mPagers.get(0).findViewById(R.id.grid_attachment);
        View item = gv.getAdapter().getView(0, null, gv);
        if (item == null) {
            return 0;
        }
        item.measure(0, 0);
        return item.getMeasuredHeight();
    }

    private Context mContext;

    private List<View> mPagers;

    private Callback mCallback;

    private List<View> initAttachmentPagers(List<AttachmentTypeData.AttachmentType> data) {
        int colNum = mCallback.getGridNumColumns();
        // 存放有数据的page
        ArrayList<View> pagers = new ArrayList<>();
        // With 0 columns no pages are built and getCount returns 0.
        if (colNum == 0) {
            return pagers;
        }
        // 每页总数据数
        int pageItemSize = colNum * mCallback.getGridLine();
        int dataSize = data.size();
        // 计算页数
        int pageSize = 1 + (dataSize - 1) / pageItemSize;
        if (pageSize == 1) {
            initGridView(data, pagers);
        } else {
            for (int i = 0; i < pageSize; i++) {
                int from = i * pageItemSize;
                int to = from + pageItemSize;
                // The last page is clamped to the end of the list; each page's items are a subList
                // view over the caller's list.
                to = to > dataSize ? dataSize : to;
                initGridView(data.subList(from, to), pagers);
            }
        }
        return pagers;
    }

    private void initGridView(List<AttachmentTypeData.AttachmentType> data, List<View> pagers) {
        LogUtils.debug(TAG, "initGridView " + pagers.size());
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.attachment_pager_item, null);
        GridView gridView = view.findViewById(R.id.grid_attachment);
        AttachmentTypeAdapter adapter = new AttachmentTypeAdapter(mContext, data);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        pagers.add(view);
    }

    private static final String TAG = "AttachmentPanelAdapter";

    /**
     * Supplies the grid geometry read once at construction and receives the type code of a tapped
     * enabled item.
     */
    public interface Callback {
        void onAttachmentTypeSelected(int type);

        int getGridNumColumns();

        int getGridLine();
    }
}
