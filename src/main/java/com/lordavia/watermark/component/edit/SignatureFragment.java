/*
 * Lets the user draw a signature in a gesture view placed over a given rectangle, then turns the
 * drawing into an image watermark for the listener. Every button tap goes through onClick. Undo
 * and redo go to the drawing view, whose history callback shows the save button and enables undo
 * and redo. Save builds an ImageMark from the view's bitmap and the top-left corner of its gesture
 * rectangle, and first writes a PNG to the app's Signature folder when the view says it needs
 * saving. Saved PNGs are listed in the background at setup and shown in a popup grid: tapping one
 * loads it back into the view, and its delete control removes the file.
 */
package com.lordavia.watermark.component.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.lordavia.watermark.R;
import com.lordavia.watermark.adapter.BaseRecyclerAdapter;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.ColorAdapter;
import com.lordavia.watermark.adapter.PhotoSignatureAdapter;
import com.lordavia.watermark.component.ColorPickerActivity;
import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.provider.PhotoItem;
import com.lordavia.watermark.util.FileNameUtils;
import com.lordavia.watermark.util.ScreenUtils;
import com.lordavia.watermark.util.TaskRunner;
import com.lordavia.watermark.widget.DotView;
import com.lordavia.watermark.widget.GestureDrawingView;
import com.lordavia.watermark.widget.GridSpacingDecoration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义签名
 */
public class SignatureFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the arguments in setupViews. When it has positive width and height, the drawing
     * view is sized and offset to match it.
     */
    private Rect bounds; // 签名区域
    private GestureDrawingView drawingView;
    private ColorAdapter colorAdapter;
    private RecyclerView colorList;
    private RecyclerView signatureList;
    private PhotoSignatureAdapter signatureAdapter;
    /**
     * Non-null only while the history popup is showing. Its dismiss listener clears it, together
     * with signatureList.
     */
    private PopupWindow popupWindow;
    private View saveButton;
    private View redoButton;
    private View undoButton;
    /**
     * Column count for the history grid, also used for item width: a 1080-pixel-wide screen gives
     * 360-pixel items.
     */
    private int spanCount = 3;


    /**
     * The rectangle is stored under the same key that setupViews reads back.
     */
    public static Fragment newInstance(Rect bounds) {
        Fragment fragment = new SignatureFragment();
        Bundle args = new Bundle();
        args.putParcelable("_rect", bounds); // 签名区域
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean allowsBackNavigation() {
        // The save button becomes visible only after the history callback reports at least one
        // undo step, so leaving with strokes on the canvas first asks for confirmation.
        if (saveButton.getVisibility() == View.VISIBLE) {
            // 提示保存设计
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.sure_to_exit_design)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getListener().popTopFragment();
                        }
                    })
                    .show();
            // Returning false keeps the fragment in place while the dialog decides.
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_redo) { // 重做
            drawingView.redo();
        } else if(v.getId() == R.id.btn_undo) {
            drawingView.undo();
        } else if(v.getId() == R.id.action_cancel) { // 取消
            // Cancel goes through the activity's back handling rather than removing the fragment
            // itself.
            getActivity().onBackPressed();
        } else if(v.getId() == R.id.action_save) {// 保存
            ImageMark mark = new ImageMark();
            mark.setBitmap(drawingView.getBitmap());
            // Only the left and top of the gesture rectangle are copied into the mark, as its
            // position.
            RectF rect = drawingView.getGestureRect();
            mark.setLeft(rect.left);
            mark.setTop(rect.top);

            // When a file must be written, the mark reaches the listener from the task's
            // onPostExecute after the write; otherwise it is handed over at once.
            if(drawingView.needsSaving()) {
                // 保存到磁盘
                TaskRunner.execute(new SaveSignatureTask(mark));
            } else {
                // 无需保存，直接返回watermark
                getListener().addMark(mark);
            }
        } else if(v.getId() == R.id.action_history) {
            showSignatureList();
        }
    }

    /**
     * Shows the view in a focusable popup 320dp wide, centred over the drawing view's parent.
     * Outside touches close it. The dismiss listener drops the popup and grid references so the
     * delete handler stops acting on a list that is no longer shown.
     */
    private void showPopup(View view){
        int windowWidth = ScreenUtils.dpToPx(getContext(), 320);
        popupWindow = new PopupWindow(view, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        // PopupWindow needs a background for outside touches to dismiss it on older platform
        // versions; this nine-patch also draws the shadow frame.
        popupWindow.setBackgroundDrawable((NinePatchDrawable)ResourcesCompat.getDrawable(getResources(), R.drawable.material_shadow_z3, getContext().getTheme()));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
                signatureList = null;
            }
        });

        popupWindow.showAtLocation((View) drawingView.getParent(), Gravity.CENTER, 0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_signature;
    }

    @Override
    protected int getBackgroundColorRes() {
        return android.R.color.transparent;
    }

    @Override
    @Nullable
    protected void setupViews(Bundle savedInstanceState) {
        // May be null; the layout step below checks for that before using it.
        bounds = getArguments().getParcelable("_rect"); // 签名区域
        findView(R.id.action_cancel).setOnClickListener(this);
        historyButton = findView(R.id.action_history);
        historyButton.setOnClickListener(this);
        saveButton = findView(R.id.action_save);
        saveButton.setOnClickListener(this);
        redoButton = findView(R.id.btn_redo);
        undoButton = findView(R.id.btn_undo);
        redoButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        drawingView = findView(R.id.drawingView1);
        drawingView.setDrawingListener(new GestureDrawingView.DrawingListener() {
            @Override
            public void onHistoryChanged(int undo, int redo) {
                // Save is offered only once there is at least one undo step.
                saveButton.setVisibility(undo > 0 ? View.VISIBLE : View.GONE);
                redoButton.setEnabled(redo > 0);
                undoButton.setEnabled(undo > 0);
            }

        });
        colorList = findView(R.id.list1);
        colorList.setItemAnimator(null);

        colorAdapter = new ColorAdapter();
        colorList.setAdapter(colorAdapter);
        colorList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        colorAdapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 opens the colour picker with the current colour. Later positions that
                // are DotViews take their stroke width from the dot.
                colorAdapter.setSelectedIndex(position);
                if(position > 0 && view instanceof DotView) {
                    int strokeWidth = ((DotView)view).getStrokeWidth();
                    drawingView.setStrokeWidth(strokeWidth);
                } else if(position == 0) {
                    Intent intent = new Intent(getContext(), ColorPickerActivity.class);
                    intent.putExtra("_color", colorAdapter.getColor());
                    intent.putExtra("_caller", "SignatureFragment");
                    // Started from the activity, so the result with request code 6 reaches the
                    // activity's onActivityResult, not this fragment. setStrokeColor is the public
                    // way to apply a chosen colour here.
                    getActivity().startActivityForResult(intent, 6);
                }
            }
        });
        // Start with nothing to save, undo or redo; the history callback updates these states
        // after the first change.
        saveButton.setVisibility(View.GONE);
        redoButton.setEnabled(false);
        undoButton.setEnabled(false);

        int itemWidth = ScreenUtils.getScreenWidth(getActivity()) / spanCount;
        signatureAdapter = new PhotoSignatureAdapter(getContext(), itemWidth);
        signatureAdapter.setClickListener(new BaseRecyclerAdapter.ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // signatureList is null once the popup is dismissed, so a late click does nothing.
                if(signatureList != null) {
                    // The clicked control sits inside the item view, so its parent gives the
                    // adapter position.
                    View parentView = (View)view.getParent();
                    int position = signatureList.getChildAdapterPosition(parentView);
                    PhotoItem item = signatureAdapter.getItem(position);
                    signatureAdapter.removeItem(position);
                    signatureAdapter.notifyItemRemoved(position);
                    // Rebinds the items after the removed one so their positions stay right. With
                    // 5 items and position 1 removed, the count is 4 and positions 1 to 3 are
                    // rebound.
                    signatureAdapter.notifyItemRangeChanged(position, signatureAdapter.getItemCount() - position);
                    // Uses the item read before removal, so the file of the deleted entry is the
                    // one removed.
                    deleteFile(item.getUri());

                    // Deleting the last signature closes the popup and hides the history button,
                    // the same rule onLoaded applies.
                    if(signatureAdapter.getItemCount() == 0) {
                        if(popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        historyButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        signatureAdapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PhotoItem item = signatureAdapter.getItem(position);
                Uri uri = Uri.parse(item.getUri());
                Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                drawingView.setBitmap(bitmap);
                if(popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        // For bounds (40, 100, 340, 300) the view becomes 300 by 200 pixels at left margin 40 and
        // top margin 100 inside its FrameLayout parent.
        if(bounds != null && bounds.width() > 0 && bounds.height() > 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
            lp.leftMargin = bounds.left;
            lp.topMargin = bounds.top;
            drawingView.setLayoutParams(lp);
        }
        // Preselects the fourth entry and applies its stroke width, so drawing starts with that
        // width before any tap.
        colorAdapter.setSelectedIndex(3);
        drawingView.setStrokeWidth(colorAdapter.getStrokeWidth(3));

        loadSignatures();
    }

    /**
     * The colour goes both to the adapter's slot 0, which is then redrawn, and to the drawing
     * view's stroke.
     */
    public void setStrokeColor(int color) {
        colorAdapter.setColor(color);
        drawingView.setStrokeColor(color);
        colorAdapter.notifyItemChanged(0);
    }

    /**
     * A fresh grid view is inflated on each call, but it reuses the adapter filled at setup, so
     * earlier deletions carry over.
     */
    private void showSignatureList() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_signatures, null);
        view.setBackgroundColor(Color.WHITE);
        signatureList = view.findViewById(R.id.list1);
        signatureList.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        signatureList.addItemDecoration(new GridSpacingDecoration(spanCount, 10, false));
        signatureList.setAdapter(signatureAdapter);
        showPopup(view);
    }

    private void deleteFile(String uriString) {
        Uri uri = Uri.parse(uriString);
        File file = new File(uri.getPath());
        file.delete();
    }

    /**
     * Writes the mark's bitmap to a new PNG in the app-private Signature folder, then hands the
     * same mark to the listener on the main thread.
     */
    private final class SaveSignatureTask extends AsyncTask<Object, Object, File> {
        private ImageMark watermark;

        SaveSignatureTask(ImageMark watermark) {
            this.watermark = watermark;
        }

        @Override
        protected File doInBackground(Object... params) {
            File file = null;
            // Without mounted storage, or when the folder cannot be created, file stays null.
            if(isExternalStorageMounted()) {
                File path = new File(getContext().getFilesDir(), "Signature");
                if (path.exists() || path.mkdirs()) {
                    String filename = FileNameUtils.createFileName(false, ".png");
                    file = new File(path, filename);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 90 does not change the output.
                        watermark.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fos);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write reports null instead of a partial file.
                        file = null;
                    }
                }
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            onSaved(file);
        }

        /**
         * The mark is delivered whether or not the write produced a file.
         */
        private void onSaved(File file) {
            // 返回图片
            getListener().addMark(watermark);
        }
    }

    private void loadSignatures() {
        TaskRunner.execute(new AsyncTask<Object, Object, List<PhotoItem>>() {

            @Override
            protected List<PhotoItem> doInBackground(Object... params) {
                List<PhotoItem> items = new ArrayList<>();
                File path = new File(getContext().getFilesDir(), "Signature");
                if(path.exists()) {
                    File[] files = path.listFiles();
                    for(File f : files) {
                        PhotoItem item = new PhotoItem();
                        item.setPath("file://" + f.getPath());
                        item.setSize(f.length());
                        items.add(item);
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<PhotoItem> photoItems) {
                onLoaded(photoItems);
            }

            private void onLoaded(List<PhotoItem> photoItems) {
                signatureAdapter.setItems(photoItems);
                historyButton.setVisibility(photoItems.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Visible only while saved signatures exist: set in onLoaded, and hidden when the last one is
     * deleted.
     */
    private View historyButton;
}
