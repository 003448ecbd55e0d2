/*
 * Shows a photo in an ImageView, lays a container of StickerView watermarks over the image's drawn
 * area, and saves the photo plus stickers as one file under the public Pictures folder. setupViews
 * binds the views and toolbar, then loadImage decodes the photo off the main thread (the first GIF
 * frame, or a sampled decode) and reloadStickers resizes and empties the container, possibly
 * adding a default logo. addSticker, copySticker and loadPhoto build stickers through
 * createSticker and register them in a StickerManager, whose count listener shows or hides the
 * save button. saveImage composes the result in renderToFile on a background thread and then
 * registers the file with the media store. selectedSticker, logoSticker, saveName and the static
 * Picasso instance are shared across these steps, and the toolbar must exist before any
 * sticker-count or selection update runs.
 */
package com.lordavia.watermark.component.edit;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flask.colorpicker.slider.AlphaSlider;
import com.lordavia.watermark.GifDecoder;
import com.lordavia.watermark.R;
import com.lordavia.watermark.database.WatermarkDao;
import com.lordavia.watermark.billing.PurchaseManager;
import com.lordavia.watermark.core.StickerManager;
import com.lordavia.watermark.common.UriRequestHandler;
import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.provider.Mark;
import com.lordavia.watermark.provider.TextMark;
import com.lordavia.watermark.util.FileNameUtils;
import com.lordavia.watermark.util.ImageUtil;
import com.lordavia.watermark.util.Logger;
import com.lordavia.watermark.util.MessageUtils;
import com.lordavia.watermark.util.RateHelper;
import com.lordavia.watermark.util.ScreenUtils;
import com.lordavia.watermark.util.StreamUtil;
import com.lordavia.watermark.util.TaskRunner;
import com.lordavia.watermark.widget.StickerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 编辑界面
 */
public class EditFragment extends BaseFragment implements View.OnClickListener, StickerView.StickerListener {

    private static final String TAG = "EditFragment";
    /**
     * Created in setupToolbar; the count listener in getStickerManager and updateStickerControls
     * dereference it, so neither may run before setupViews has reached initViews.
     */
    private ToolbarViews toolbar;

    /**
     * Resized by layoutStickerContainer to the bounds of the drawn photo; every sticker copies its
     * width and height, so all stickers share this coordinate space.
     */
    private FrameLayout stickerContainer;

    /**
     * The single selected sticker, or null; changed by selectSticker and cleared by
     * updateStickerControls once the manager holds no stickers.
     */
    private StickerView selectedSticker;
    /**
     * Created lazily by getStickerManager; initViews already creates it through
     * updateStickerControls, and allowsBackNavigation relies on that by reading the field
     * directly.
     */
    private StickerManager stickerManager;
    private ImageView photoView;
    /**
     * The default logo lives in the container but is never registered with the manager, so it does
     * not count toward the save button or the exit prompt; renderToFile adds it to the drawing
     * list itself.
     */
    private StickerView logoSticker;
    private ProgressDialog progressDialog;
    /**
     * Output file name. loadImage sets a .jpg name at once and replaces it with the extension
     * chosen in the background; saveInBackground generates one if it is still empty.
     */
    private String saveName;
    /**
     * Runs the delayed logo removal on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so one instance serves every EditFragment; see getPicasso.
     */
    private static Picasso picasso;

    /**
     * Turns true the first time the sticker count goes above zero.
     */
    private boolean edited = false;
    /**
     * One listener for every toolbar button, dispatching on the clicked view's id.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.action_copy) {
                copySticker();
            } else if (v.getId() == R.id.action_edit) {
                editSelectedSticker();
            } else if (v.getId() == R.id.action_save) {
                saveImage();
            } else if (v.getId() == R.id.action_cancel) {
                getActivity().onBackPressed();
            } else if (v.getId() == R.id.action_question) {
                AdDialogFragment.newInstance(1).show(getActivity().getSupportFragmentManager
                                (),
                        "ScreenAdDialogFragment");
            }
        }
    };

    /**
     * Looks up the mark behind the selected sticker by its tag and passes it to the listener for
     * editing; with no selection or no matching mark nothing happens.
     */
    private void editSelectedSticker() {
        if (selectedSticker != null) {
            // The tag is the mark key that createSticker put on the view, which is how views and
            // marks are matched everywhere in this class.
            String tag = selectedSticker.getTag().toString();
            Mark mark = getStickerManager().findMark(tag);
            if (mark != null) {
                if (mark instanceof TextMark) {
                    TextMark textMark = (TextMark) mark;
                    // Caps text wrapping at the container width so edited text stays within the
                    // image area.
                    textMark.setMaxWidth(stickerContainer.getWidth());
                }
                getListener().editMark(mark, 0);
            }
        }
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.edit_photo_background;
    }

    @Override
    @Nullable
    protected void setupViews(Bundle savedInstanceState) {
        photoView = findView(R.id.photo);
        bindViews();
        initViews();
        getAnalyticsTracker().trackScreen("编辑界面");
        // The path comes from the "data" argument that newInstance stores.
        if (getArguments() != null && getArguments().containsKey("data")) {
            String path = getArguments().getString("data");
            loadImage(path);
        }
    }

    /**
     * 加载背景图片，进行bitmap尺寸计算和内存剪裁
     */
    public void loadImage(final String originPath) {
        // A null or empty path returns before any name is set or decoding starts, leaving the
        // photo view as it was.
        if (TextUtils.isEmpty(originPath)) return;
        saveName = FileNameUtils.createFileName(false, ".jpg");

        // doInBackground runs off the main thread and onPostExecute on it; originPath arrives
        // again as params[0].
        TaskRunner.execute(new AsyncTask<String, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                String imagePath = params[0];
                // The extension is the file name's, after its last dot. A name with no dot, such
                // as a content URI's last segment, counts as a JPEG.
                String name = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                // For example "photo.v2.GIF" gives ext "GIF", which the case-insensitive test
                // below matches.
                final String ext = name.contains(".") ? name.substring(name.lastIndexOf(".") + 1) : "jpg";
                // ext is the input type; extension is the output type, which differs for GIFs.
                String extension = ext;
                if ("gif".equalsIgnoreCase(ext)) {
                    // A GIF is written as JPEG unless its first frame turns out to have
                    // transparency.
                    extension = "jpg";
                    GifDecoder decoder = new GifDecoder();
                    try {
                        // The whole file is read into memory. A content URI gives a path
                        // FileInputStream cannot open; the FileNotFoundException is an
                        // IOException, so it is only logged and the sampled decode takes over.
                        int status = decoder.read(StreamUtil.readAllBytes(
                                new FileInputStream(new File(Uri.parse(originPath).getPath()))));
                        // Only STATUS_OK goes on to decode. Any other status leaves bitmap
                        // null, so the sampled decode below still runs.
                        if (status == GifDecoder.STATUS_OK) {
                            decoder.decode();
                            Bitmap firstBitmap = decoder.getFrame();
                            bitmap = firstBitmap;
                            // JPEG has no alpha channel, so a transparent first frame switches the
                            // output to PNG to keep it.
                            if (decoder.hasTransparency() && firstBitmap != null) {
                                extension = "png";
                            }
                        }
                    } catch (IOException e) {
                        Logger.logError(TAG, "decode gif " + e.getMessage());
                    }
                }

                // Reached for every non-GIF and for any GIF that failed to decode; sampling to the
                // screen size bounds the memory the photo takes.
                if (bitmap == null) {
                    int[] bounds = ScreenUtils.getScreenSize(getActivity());
                    int width = bounds[0];
                    int height = bounds[1];
                    bitmap = ImageUtil.decodeSampledBitmap(getContext(), imagePath, width, height);
                }
                // renderToFile later picks PNG or JPEG from this extension, so the choice made
                // here fixes the saved format.
                saveName = FileNameUtils.createFileName(false, "." + extension);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                hideLoading();
                // A null result leaves the current photo and its stickers untouched.
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    // Runs after the bitmap is set because the container is sized from the photo
                    // view's image bounds.
                    reloadStickers();
                }

            }
        }, new String[]{originPath});
    }

    /**
     * Sticker positions belong to the previous photo's area, so the container is resized and every
     * sticker dropped.
     */
    private void reloadStickers() {
        layoutStickerContainer();
        //clear
        stickerContainer.removeAllViews();
        getStickerManager().clearAll();
        // With a count of zero this clears selectedSticker and hides the alpha slider.
        updateStickerControls();
        // The question button's visibility, set in setupToolbar and hidden by removeLogoSticker,
        // decides whether the logo is added.
        if (toolbar.questionButton.getVisibility() == View.VISIBLE) {
            addDefaultLogo();  //logo
        }
    }

    private void hideLoading() {

    }

    /**
     * Builds one bitmap with the launcher icon above the logo text, each centred horizontally with
     * a 5 px gap, and adds it as a half-transparent, non-editable sticker in the bottom-right
     * corner.
     */
    private void addDefaultLogo() {  //添加默认Logo
        TextMark textMark = new TextMark();
        textMark.setBold(false);
        textMark.setText(getString(R.string.app_logo_mark));
        textMark.setTextSize(30);
        Bitmap textBitmap = textMark.render(getContext());
        Drawable launcher = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null);
        Bitmap iconBitmap = ImageUtil.drawableToBitmap(launcher);

        // For example an icon 96 px wide and text 200 px wide give width 200, the icon drawn at x
        // = (200 - 96) / 2 = 52 and the text at x = 0.
        int width = Math.max(textBitmap.getWidth(), iconBitmap.getWidth());
        Bitmap newBitmap = Bitmap.createBitmap(width, textBitmap.getHeight() + iconBitmap.getHeight
                () + 5, Bitmap.Config
                .ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);//去除锯齿
        paint.setFilterBitmap(true);//对位图进行滤波处理
        paint.setDither(true);
        Canvas canvas = new Canvas(newBitmap);
        // Fills with transparent pixels so the area around the narrower part stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, 0, paint);
        canvas.drawBitmap(textBitmap, (width - textBitmap.getWidth()) / 2, 5 + iconBitmap
                .getHeight(), paint);

        ImageMark logoMark = new ImageMark(newBitmap);
        // Null options make createSticker compute a fit scale and centre the logo; the lines below
        // then move it from there.
        StickerView stickerView = createSticker(logoMark, null);

        // The sticker's own params, which createSticker copied from the container size.
        ViewGroup.LayoutParams parent = stickerView.getLayoutParams();
        float stickerScale = stickerView.getOptions().getScale();
        float logoWidth = stickerView.getInnerBitmap().getWidth() * stickerScale;
        float logoHeight = stickerView.getInnerBitmap().getHeight() * stickerScale;
        float padding = 10;
        // Targets the bottom-right corner with 10 px padding. For a 1080x1500 container and a
        // 200x150 logo at scale 1: target (870, 1340), centred offset (440, 675), so it moves by
        // (430, 665).
        float targetY = parent.height - logoHeight - padding;
        float targetX = parent.width - logoWidth - padding;
        float offsetX = targetX - stickerView.getOptions().getOffsetX();
        float offsetY = targetY - stickerView.getOptions().getOffsetY();
        stickerView.setAllowEdit(false);
        // 125 of 255, about half opacity.
        stickerView.setStickerAlpha(125);
        stickerView.translateBy(offsetX, offsetY);

        logoSticker = stickerView;
        stickerContainer.addView(logoSticker);
    }

    /**
     * pos is read as left, top, width and height of the drawn image inside the photo view.
     */
    private ViewGroup.LayoutParams layoutStickerContainer() {
        int[] pos = ImageUtil.getImageBounds(photoView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stickerContainer
                .getLayoutParams();
        layoutParams.width = pos[2];
        layoutParams.height = pos[3];
        layoutParams.leftMargin = pos[0];
        layoutParams.topMargin = pos[1];
        // createSticker reads these params right after, before any layout pass, which is why
        // stickers take their size from the params and not from getWidth or getHeight.
        stickerContainer.setLayoutParams(layoutParams);
        //log location:
        Logger.log(TAG, "sticker container:width,height,leftMargin,topMargin:" + pos[2] + "," +
                pos[3] + "," + pos[0] + "," + pos[1]);
        return layoutParams;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit;
    }

    @Override
    protected boolean usesFakeStatusBar() {
        return false;
    }

    /**
     * setupToolbar must come first because updateStickerControls dereferences the toolbar.
     */
    private void initViews() {
        setupToolbar();
        updateStickerControls();
    }

    private void bindViews() {
        stickerContainer = findView(R.id.sticker_container);
        // A tap on the empty workspace clears the selection (see onClick).
        findView(R.id.layout_workplace).setOnClickListener(this);
        findView(R.id.btn_select_photo).setOnClickListener(this);
        findView(R.id.btn_capture).setOnClickListener(this);
    }

    private void setupToolbar() {
        toolbar = new ToolbarViews(getView());
        //handle events
        toolbar.editButton.setOnClickListener(toolbarClickListener);
        toolbar.copyButton.setOnClickListener(toolbarClickListener);
        toolbar.saveButton.setOnClickListener(toolbarClickListener);
        toolbar.cancelButton.setOnClickListener(toolbarClickListener);
        toolbar.questionButton.setOnClickListener(toolbarClickListener);
        toolbar.alphaSlider.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        // The slider gives 0 to 1 and alpha is 0 to 255; for example 0.5 becomes round(127.5) =
        // 128.
        toolbar.alphaSlider.setOnValueChangedListener(new com.flask.colorpicker.slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(float v) {
                if (selectedSticker != null) {
                    selectedSticker.setStickerAlpha(Math.round(255 * v));
                }
            }
        });
        //问号按钮和是否已经评论并放弃去掉Logo有关
        if (!PurchaseManager.getInstance().isAdRemoved() && !WatermarkDao.getInstance
                (getContext()).isLogoRemoved() && !RateHelper.isCommented(getContext())) {
            // This visibility is also what reloadStickers checks before adding the default logo.
            toolbar.questionButton.setVisibility(View.VISIBLE);
        } else {
            toolbar.questionButton.setVisibility(View.GONE);
        }

        updateToolbarButtons();
    }

    /**
     * Edit is offered only for a selected mark of type 0, the type copySticker treats as TextMark;
     * copy is offered for any selection.
     */
    private void updateToolbarButtons() {
        int editVisibility = View.GONE;
        if (selectedSticker != null) {
            Mark mark = getStickerManager().findMark(selectedSticker.getTag().toString());
            if (mark != null && mark.getMarkType() == 0) {
                editVisibility = View.VISIBLE;
            }
        }
        toolbar.editButton.setVisibility(editVisibility);
        toolbar.copyButton.setVisibility(selectedSticker != null?View.VISIBLE:View.GONE);
    }

    /**
     * Also called from BitmapLoadTask's background thread.
     */
    private Picasso getPicasso() {
        if (picasso == null) {
            // Built once for every editor and reused, so opening the editor again starts no new
            // threads or cache; the listener holds no fragment. The extra request handler lets
            // Picasso load the URI forms this app passes in.
            picasso = new Picasso.Builder(getContext())
                    .listener((p, uri, e) -> e.printStackTrace())
                    .addRequestHandler(new UriRequestHandler(getContext()))
                    .build();
        }
        return picasso;
    }

    /**
     * Makes a sticker view the size of the container, tagged with the mark key. Given options
     * (from a copy or reload) are used unchanged; otherwise the rendered mark is scaled to fit,
     * placed at the ImageMark's left and top, or centred when both are zero.
     */
    private StickerView createSticker(Mark mark, StickerView.StickerOptions options) {
        StickerView stickerView = new StickerView(getContext());
        ViewGroup.LayoutParams parent = stickerContainer.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(parent
                .width, parent.height);
        stickerView.setLayoutParams(layoutParams);
        stickerView.setTag(mark.getKey());
        stickerView.setStickerListener(this);
        Bitmap bitmap = mark.render(getContext());

        // Computed on every call but used only when no options are given.
        float scale = computeScale(bitmap, parent.width, parent.height);

        float markX = 0;
        float markY = 0;

        if (mark instanceof ImageMark) {
            ImageMark imageMark = (ImageMark) mark;
            markX = imageMark.getLeft();
            markY = imageMark.getTop();
        }

        if (options == null) {
            options = new StickerView.StickerOptions();
            options.setScale(scale);
            // An ImageMark placed exactly at (0, 0) is centred as well, and text marks are always
            // centred. For example a 1000x800 container and a 500x300 bitmap at scale 1 give
            // offsets (250, 250).
            if (markX == 0 && markY == 0) {
                float centeredOffsetX = (parent.width - bitmap.getWidth() * scale) / 2;
                float centeredOffsetY = (parent.height - bitmap.getHeight() * scale) / 2;
                markX = centeredOffsetX;
                markY = centeredOffsetY;
            }
            options.setOffsetX(markX);
            options.setOffsetY(markY);
        }

        stickerView.setAllowEdit(mark.isAllowEdit());
        stickerView.setSticker(bitmap, options);
        stickerView.setDisableController(mark.isDisableController());
        return stickerView;
    }

    /**
     * 计算加载时候的缩放比例
     */
    private float computeScale(Bitmap bitmap, int width, int height) {
        float scale = 1;
        int margin = 45;
        int currentWidth = bitmap.getWidth() + 2 * margin;
        int currentHeight = bitmap.getHeight() + 2 * margin;

        if (currentWidth > width && currentHeight < height) {
            scale = width * 1.0f / currentWidth;
        } else if (currentWidth < width && currentHeight > height) {
            scale = height * 1.0f / currentHeight;
        } else if (currentWidth > width && currentHeight > height) {
            float scaleWidth = (float) width / currentWidth;
            float scaleHeight = (float) height / currentHeight;
            scale = Math.min(scaleWidth, scaleHeight);
        }
        return scale;
    }

    /**
     * The path goes under "data", which setupViews reads back.
     */
    public static Fragment newInstance(String data) {
        Fragment fragment = new EditFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes the mark from the manager and the view from its parent, then drops the selection if
     * the deleted sticker held it.
     */
    @Override
    public void onDelete(View v) {  //删除贴纸
        if (v != null && v.getTag() != null) {
            String tag = v.getTag().toString();
            getStickerManager().remove(tag);
            ((ViewGroup) v.getParent()).removeView(v);
            if (selectedSticker != null && selectedSticker.getTag().equals(tag)) {
                selectSticker(null);
            }
        }
    }

    /**
     * Re-renders a mark already in the manager after it changed. A new bitmap size needs
     * setSticker with a copy of the current options, which keeps position and scale; the same size
     * only swaps the pixels.
     */
    public void refreshSticker(Mark mark) {
        if (getStickerManager().contains(mark)) {
            StickerView stickerView = getStickerManager().findSticker(mark.getKey());
            Bitmap innerBitmap = stickerView.getInnerBitmap();
            Bitmap newBitmap = mark.render(getContext());
            if ((innerBitmap.getWidth() != newBitmap.getWidth()) || (innerBitmap
                    .getHeight() != newBitmap.getHeight())) {
                stickerView.setSticker(newBitmap, stickerView.getOptions().copy());
                stickerView.invalidate();
            } else {
                stickerView.replaceBitmap(newBitmap);
            }
        }
    }

    /**
     * The count listener hides the save button with INVISIBLE, not GONE, so the toolbar layout
     * does not shift.
     */
    private StickerManager getStickerManager() {  //定义事件监听器
        if (stickerManager == null) {
            stickerManager = new StickerManager();
            stickerManager.setOnStickerCountListener(new StickerManager
                    .OnStickerCountListener() {
                @Override
                public void onCountChanged(int count) {
                    if (!edited && count > 0) {
                        edited = true;
                    }
                    toolbar.saveButton.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
        return stickerManager;
    }

    /**
     * A type 1 mark that renders to null is loaded asynchronously by loadPhoto and comes back here
     * through BitmapLoadTask carrying a bitmap; that task drops results that still render null, so
     * this cannot loop.
     */
    public void addSticker(Mark mark, StickerView.StickerOptions options) {
        if (mark.getMarkType() == 1 && mark.render(getContext()) == null) {
            loadPhoto(((ImageMark) mark).getPath(), options);
        } else {
            StickerView stickerView = createSticker(mark, options);
            stickerContainer.addView(stickerView);
            // Clears the old selection before registering so only the new sticker ends up
            // selected.
            clearSelection();
            getStickerManager().register(stickerView, mark);
            selectSticker(stickerView);
        }
    }

    /**
     * The alpha slider is visible only when a sticker is selected; INVISIBLE keeps its space in
     * the layout.
     */
    private void updateStickerControls() {
        boolean hasSticker = getStickerManager().getCount() > 0;
        if (!hasSticker) selectedSticker = null;
        toolbar.alphaSlider.setVisibility(hasSticker ? (selectedSticker != null ? View.VISIBLE :
                View.INVISIBLE) : View.INVISIBLE);

        updateToolbarButtons();
    }

    /**
     * Raises the view in z-order and moves it to the top in the manager, keeping the manager's
     * order in step with the stacking.
     */
    @Override
    public void onSelect(View v) {
        clearSelection();
        String tag = v.getTag().toString();
        StickerView stickerView = getStickerManager().findSticker(tag);
        if (stickerView != null) {
            stickerView.bringToFront();
            getStickerManager().moveToTop(tag);
            selectSticker(stickerView);
        }
    }

    /**
     * Null deselects. A non-null sticker always gets its alpha pushed to the slider, for example
     * 125 becomes 125 / 255, about 0.49; the rest runs only when the selection changes by tag.
     */
    void selectSticker(StickerView stickerView) {
        if (stickerView != null) {
            toolbar.alphaSlider.setValue(stickerView.getStickerAlpha() / 255f);
            stickerView.setSelected(true);
        }
        if (selectedSticker == null || stickerView == null || !selectedSticker
                .getTag().equals(stickerView.getTag())) {
            if (stickerView != null) {
                stickerView.setSelected(true);
            }
            if (selectedSticker != null && !selectedSticker.equals(stickerView)) {
                selectedSticker.setSelected(false);
            }
            selectedSticker = stickerView;
            updateStickerControls();
        }
    }

    /**
     * The copy is added with a copy of the original's options, so it first appears exactly over
     * the original at the same place and size, and becomes the selection.
     */
    private void copySticker() {
        if (selectedSticker != null) {
            Mark originMark = getStickerManager().findMark(selectedSticker.getTag().toString());
            Mark mark;
            // Text marks are copied whole. Image marks reuse the source path, which is reloaded
            // through addSticker, or take a copy of the mark's unflipped bitmap, which the copied
            // options flip as the original's were.
            if (originMark.getMarkType() == 0) {
                mark = new TextMark((TextMark) originMark);
            } else {
                ImageMark imgMark = (ImageMark) originMark;
                ImageMark img = new ImageMark();
                if (imgMark.getPath() != null) {
                    img.setPath(imgMark.getPath());
                } else if (imgMark.getBitmap() != null) {
                    Bitmap bitmap = Bitmap.createBitmap(imgMark.getBitmap());
                    img.setBitmap(bitmap);
                }
                mark = img;
            }
            addSticker(mark, selectedSticker.getOptions().copy());
        }
    }


    /**
     * Records the removal at once, then removes the view after 500 ms on the main thread; isAdded
     * guards against the fragment being gone by then. Hiding the question button also stops
     * reloadStickers from adding the logo again.
     */
    public void removeLogoSticker() {
        WatermarkDao.getInstance(getContext()).removeLogoMark();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                if (logoSticker != null) {
                    toolbar.questionButton.setVisibility(View.GONE);
                    logoSticker.recycle();
                    stickerContainer.removeView(logoSticker);
                    logoSticker = null;
                }
            }
        }, 500);
    }

    /**
     * Only registered stickers count, so a photo carrying just the logo is not saved.
     */
    private void saveImage() {
        if (getStickerManager().getCount() == 0) return;
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is built on the main thread, shown in onPreExecute and dismissed in onSaved
        // whatever the result.
        TaskRunner.execute(new AsyncTask<Object, Integer, File>() {
            @Override
            protected File doInBackground(Object[] params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(File file) {
                onSaved(file);
            }

            private File saveInBackground(Object[] params) {
                File file = null;
                // Returns null when storage is not mounted, the folder cannot be created or the
                // photo cannot be written. onSaved then only dismisses the dialog.
                if (isExternalStorageMounted()) {
                    // Output goes to a WaterMark folder under the public Pictures directory.
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WaterMark");
                    if (folder.exists() || folder.mkdirs()) {
                        // A second save of the same photo reuses saveName, so the earlier file is
                        // overwritten.
                        if (TextUtils.isEmpty(saveName)) {
                            saveName = FileNameUtils.createFileName(false, ".jpg");
                        }
                        file = new File(folder, saveName);
                        if (!renderToFile(file)) {
                            file = null;
                        }
                    }
                }
                return file;
            }

            // On success the file is added to the gallery and the listener is told its path.
            private void onSaved(File file) {
                progressDialog.dismiss();
                if (file != null) {
                    addToGallery(file);
                    MessageUtils.showMessage(getContext(), R.string.msg_save_to_success, Toast
                            .LENGTH_SHORT);
                    if (getListener() != null) {
                        getListener().showEditPhoto(file.getPath());
                    }
                }
            }
        });
    }

    /**
     * Inserts a media store row for the file with a MIME type taken from its extension (".PNG"
     * also counts as PNG), then asks for a scan.
     */
    private void addToGallery(File file) {
        Uri uri = Uri.fromFile(file);
        String path = uri.getLastPathSegment();
        String ext = path.substring(path.lastIndexOf("."));
        boolean isPng = ext.toLowerCase().contains("png");
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, isPng ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, uri.getPath());
        Uri insertUri = getContext().getContentResolver().insert(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, values);
        // From KitKat on, apps may not send ACTION_MEDIA_MOUNTED, so the single-file scan action
        // is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(insertUri);
            getContext().sendBroadcast(intent);
        } else {
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, insertUri));
        }
        // Sent after every successful save.
        getContext().sendBroadcast(new Intent("com.lordavia.photo.watermark.action.photomarked"));
    }

    /** Returns whether the photo was written. */
    boolean renderToFile(File to) {
        Bitmap finalBitmap;

        float[] values = new float[9];
        photoView.getImageMatrix().getValues(values);
        float scaleX = values[Matrix.MSCALE_X]; //相对于原始图的
        float scaleY = values[Matrix.MSCALE_Y];
        // The photo is fitted with one factor for both axes in the normal case, so the average
        // equals either scale.
        float avgScale = (scaleX + scaleY) / 2;
        Bitmap displayedBitmap = ImageUtil.drawableToBitmap(photoView.getDrawable());
        Logger.log(TAG, "imageView inner bitmap size:[" + displayedBitmap.getWidth() + "," +
                displayedBitmap.getHeight() + "] imageView size:[" + photoView.getWidth() + "," +
                        "" + photoView.getHeight() + "]" +
                        " inner bitmap scale:" + avgScale);
        float inverseScale = 1.0f / avgScale;

        finalBitmap = Bitmap.createBitmap(displayedBitmap.getWidth(), displayedBitmap.getHeight
                (), Bitmap
                .Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);//去除锯齿
        paint.setFilterBitmap(true);//对位图进行滤波处理
        paint.setDither(true);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(displayedBitmap, 0, 0, paint);
        List<StickerView> list = getStickerManager().getStickers();
        if (logoSticker != null) {
            // Appended last, so the logo is drawn over every other sticker.
            list.add(logoSticker);
        }
        // The scale applies only to the stickers; restore returns the canvas to the unscaled
        // state.
        canvas.save();
        canvas.scale(inverseScale, inverseScale);   //这里对所有的贴纸放大
        for (StickerView stickerView : list) {
            Bitmap bitmap = stickerView.getBitmap();
            Logger.log(TAG, "stickerView size:[" + stickerView.getWidth() + "x" + stickerView
                    .getHeight() +
                    "] stickerView innerBitmap size:[" + bitmap.getWidth() + "x" + bitmap
                    .getHeight() + "]");
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        canvas.restore();
        String path = to.getPath();
        // For example "x.png" or "x.PNG" gives PNG; any other extension gives JPEG at quality 90,
        // a value PNG ignores.
        path = path.substring(path.lastIndexOf(".") + 1);
        boolean isPng = path.equalsIgnoreCase("png");
        // try-with-resources closes the stream; compress returns false when encoding fails, and
        // the caller then treats the save as failed.
        try (FileOutputStream out = new FileOutputStream(to)) {
            return finalBitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat
                    .JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bounds are the view size capped at 900; for example a 1080x1600 view gives 900x900.
     */
    public void loadPhoto(String photoFile, StickerView.StickerOptions options) {
        int width = photoView.getWidth();
        int height = photoView.getHeight();
        int maxWidth = Math.min(width, 900);
        int maxHeight = Math.min(height, 900);
        TaskRunner.execute(new BitmapLoadTask(photoFile, maxWidth, maxHeight, options));
    }

    /**
     * The container's rectangle in its parent, built from its margins and params size, the same
     * values layoutStickerContainer sets.
     */
    public Rect getStickerBounds() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stickerContainer
                .getLayoutParams();
        Rect rect = new Rect();
        rect.left = layoutParams.leftMargin;
        rect.top = layoutParams.topMargin;
        rect.right = layoutParams.leftMargin + layoutParams.width;
        rect.bottom = layoutParams.topMargin + layoutParams.height;
        return rect;
    }

    public void clearSelection() {
        getStickerManager().deselectAll();
    }

    /**
     * With no registered stickers, back proceeds; otherwise back is blocked and a dialog asks, and
     * confirming finishes the whole activity.
     */
    @Override
    public boolean allowsBackNavigation() {  //拦截返回
        boolean back = true;
        if (stickerManager.getCount() == 0) {
            onExitCleanup();
        } else {
            back = false;
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.confirm_to_exit_without_save)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }).show();
        }
        return back;
    }

    private void onExitCleanup() {

    }

    /**
     * Tapping the workspace clears the selection both in the manager and in selectedSticker.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_select_photo) {
            getListener().showAlbum(1);
        } else if (v.getId() == R.id.btn_capture) {
            getListener().requestCamera(4);
        } else if (v.getId() == R.id.layout_workplace) {
            clearSelection();
            selectSticker(null);
        }
    }



    /**
     * The buttons are looked up in the given root view; the alpha slider goes through the
     * fragment's findView.
     */
    private final class ToolbarViews {
        View editButton;
        View copyButton;
        View saveButton;
        View cancelButton;
        View questionButton;
        AlphaSlider alphaSlider;

        ToolbarViews(View v) {
            editButton = v.findViewById(R.id.action_edit);
            copyButton = v.findViewById(R.id.action_copy);
            saveButton = v.findViewById(R.id.action_save);
            cancelButton = v.findViewById(R.id.action_cancel);
            questionButton = v.findViewById(R.id.action_question);
            alphaSlider = findView(R.id.v_alpha_slider);
        }

    }

    /**
     * 加载贴纸图片，进行bitmap尺寸计算和内存剪裁
     */
    private final class BitmapLoadTask extends AsyncTask<Object, Integer, ImageMark> {
        private String sourcePath;
        private int maxWidth;
        private int maxHeight;
        private StickerView.StickerOptions stickerOptions;

        BitmapLoadTask(String path, int width, int height, StickerView.StickerOptions options) {
            sourcePath = path;
            maxWidth = width;
            maxHeight = height;
            stickerOptions = options;
        }

        @Override
        protected ImageMark doInBackground(Object[] params) {
            return loadBitmap(params);
        }

        /**
         * Only file URIs outside android_asset get their bounds read; such an image goes through
         * Picasso only when smaller than the screen in both sides, otherwise it is sampled. For
         * example a 4000x3000 file on a 1080x1920 screen is sampled. Other URIs go through
         * Picasso.
         */
        private ImageMark loadBitmap(Object[] params) {
            Bitmap bitmap = null;
            try {
                boolean fits = true;
                Uri uri = Uri.parse(sourcePath);
                if (uri.getScheme().equals("file") && !sourcePath.contains("android_asset")) {
                    //use picasso to speed up the loading
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(inputStream, null, options);
                        if (inputStream != null) inputStream.close();
                    } catch (Exception e) {
                        // If the bounds cannot be read, the sampled decoder is used.
                        fits = false;
                    }
                    int width = options.outWidth;
                    int height = options.outHeight;
                    int screenWidth = ScreenUtils.getScreenWidth(getActivity());
                    int screenHeight = ScreenUtils.getScreenHeight(getActivity());
                    fits = fits && width < screenWidth && height < screenHeight;
                }

                if (fits) {
                    // centerInside with onlyScaleDown keeps the aspect ratio inside the bounds and
                    // never enlarges; get() blocks, which is allowed here off the main thread.
                    bitmap = getPicasso().load(sourcePath).resize(maxWidth, maxHeight).centerInside
                            ().onlyScaleDown().get();
                } else {
                    bitmap = ImageUtil.decodeSampledBitmap(getContext(), sourcePath, maxWidth,
                            maxHeight);
                }
            } catch (IOException e) {
                // On failure the bitmap stays null, but a mark with the path is still returned.
                e.printStackTrace();
            }
            ImageMark mark = new ImageMark(bitmap);
            // Keeping the path lets copySticker reload the image for a copy.
            mark.setPath(sourcePath);
            return mark;
        }

        @Override
        protected void onPostExecute(ImageMark result) {
            onBitmapLoaded(result);
        }

        private void onBitmapLoaded(ImageMark imageMark) {
            // Marks that still render null are dropped here, so a failed load ends without a
            // sticker.
            if (imageMark != null && imageMark.render(getContext()) != null) {
                addSticker(imageMark, stickerOptions);
            }
        }

    }


}
