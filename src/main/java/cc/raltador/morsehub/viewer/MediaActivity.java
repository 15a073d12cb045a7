/*
 * Shows one attachment from a stored message full screen, either as a picture the user can zoom
 * and pan or as a video drawn on a SurfaceView, above a bar with a status label and Save, Open
 * With and, on touch devices, Back buttons. onCreate finds the attachment in the ViewerHub store
 * by record id and part index, builds the views and asks ViewerHub to fetch the blob. Picture zoom
 * and pan all work through the ImageView's matrix: fit rebuilds it from the zoom level, while pan
 * and keepInside shift the current matrix using the on-screen bounds from shown. Video playback
 * needs both the bytes and a live surface, so startVideo is tried from more than one place and
 * does nothing until both exist, while stopVideo tears the player down from every exit path.
 */
package cc.raltador.morsehub.viewer;


import app.core.ByteArrayDataSource;
import app.core.ThemeColors;
import app.core.TextStyle;
import app.core.BaseActivity;
import app.core.MediaClickListener;
import app.MediaCompanion;
import app.core.MediaMenuAction;
import app.core.PlaybackTicker;
import app.core.MediaSaver;
import app.core.ActionRunnable;
import app.core.ViewFactory;
import app.core.Part;
import app.core.ThumbnailLoader;
import app.core.AttachmentRef;
import app.core.ViewerHub;
import app.core.PlaybackErrorListener;
import app.core.MessageItem;
import app.core.NoteBanner;
import app.core.ButtonStyle;
import app.core.ResultCallback;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Registers itself as the SurfaceHolder callback for video, so the surface's lifecycle decides
 * when a player may be created and when it must be released.
 */
public final class MediaActivity extends BaseActivity implements SurfaceHolder.Callback {
   public static final MediaCompanion Companion = new MediaCompanion();
   /**
    * Intent extra keys read in onCreate: a record id string and an int part index.
    */
   public static final String EXTRA_REC = "rec";
   public static final String EXTRA_PART = "part";
   /**
    * Uses the MATRIX scale type, so everything shown on it is placed by the matrices that fit, pan
    * and keepInside set.
    */
   public ImageView image;
   private SurfaceView surface;
   public TextView note;
   /**
    * Null whenever no video player exists; startVideo sets it and stopVideo clears it.
    */
   public MediaPlayer player;
   /**
    * True from surfaceCreated until surfaceDestroyed; startVideo refuses to build a player while
    * it is false.
    */
   private boolean holderReady;
   /**
    * Extra scale applied on top of the fit-to-view matrix; 1 means the whole picture fits, and
    * zoomStep only ever sets 1, 2 or 4.
    */
   public float zoom = 1.0F;
   private AttachmentRef ref;
   /**
    * Raw attachment content; while it is null, save, openWith and startVideo all return without
    * doing anything.
    */
   public byte[] bytes;
   public final Handler main = new Handler(Looper.getMainLooper());
   private final Lazy scalerDelegate;
   /**
    * Posted to the main handler once a video is prepared and removed again by stopVideo.
    */
   private final PlaybackTicker tick;

   public MediaActivity() {
      MediaMenuAction scalerFactory = new MediaMenuAction(this, 3);
      // The lazy delegate does not build its value until getScaler first asks for it.
      this.scalerDelegate = LazyKt.lazy(scalerFactory);
      this.tick = new PlaybackTicker(this);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ViewerHub.initialize(this);
      // A missing part index defaults to -1 and matches only a part whose index is -1.
      final String recId = this.getIntent().getStringExtra(EXTRA_REC);
      final int partIndex = this.getIntent().getIntExtra(EXTRA_PART, -1);
      List items = ViewerHub.getStore().items;
      Intrinsics.checkNotNullParameter(items, "<this>");
      // Keeps only the MessageItem entries and takes the first one whose itemId equals recId;
      // areEqual also matches a null recId against a null itemId.
      Iterator itemIterator = CollectionsKt.filterIsInstance(items, MessageItem.class).iterator();
      MessageItem owner = null;

      while (itemIterator.hasNext()) {
         MessageItem it = (MessageItem)itemIterator.next();
         if (Intrinsics.areEqual(it.itemId, recId)) {
            owner = it;
            break;
         }
      }

      // With no matching record there are no parts, so found ends up null and the activity
      // finishes below.
      final Iterable parts = owner != null ? owner.parts : null;
      AttachmentRef found;
      if (parts != null) {
         Part match = null;

         // The first part with the requested index wins; later parts with the same index are
         // ignored.
         for (Object element : parts) {
            if (((Part)element).index == partIndex) {
               match = (Part)element;
               break;
            }
         }

         found = match != null ? match.ref : null;
      } else {
         found = null;
      }

      this.ref = found;
      AttachmentRef attachment = this.ref;
      // Without an attachment the activity finishes before any view is built, so image, note and
      // surface stay unset on this path.
      if (attachment == null) {
         this.finish();
      } else {
         ViewFactory factory = ViewFactory.INSTANCE;
         ThemeColors colors = ViewFactory.getColorScheme(this);
         ViewFactory.applySystemBars(this, colors.bar, false);
         LinearLayout root = new LinearLayout(this);
         root.setOrientation(LinearLayout.VERTICAL);
         root.setBackgroundColor(this.getColor(android.R.color.black));
         FrameLayout frame = new FrameLayout(this);
         ImageView imageView = new ImageView(this);
         imageView.setScaleType(ImageView.ScaleType.MATRIX);
         imageView.setFocusable(true);
         imageView.setContentDescription("Picture");
         MediaClickListener imageClick = new MediaClickListener(this, 0);
         imageView.setOnClickListener(imageClick);
         // The drag listener returns true for every event, so taps reach the click listener only
         // through the performClick it calls itself.
         imageView.setOnTouchListener(this.dragger());
         this.image = imageView;
         SurfaceView surfaceView = new SurfaceView(this);
         surfaceView.setFocusable(true);
         MediaClickListener surfaceClick = new MediaClickListener(this, 1);
         surfaceView.setOnClickListener(surfaceClick);
         this.surface = surfaceView;
         // Only one of the two views is added to the frame: the surface when the extension is
         // "video", otherwise the image.
         View media = this.ref.getExtension().equals("video") ? this.surface : this.image;
         FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
         frame.addView(media, mediaParams);
         // Zero height with weight 1 lets the media frame take all the height the bottom bar
         // leaves free.
         LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
         root.addView(frame, frameParams);
         LinearLayout bar = new LinearLayout(this);
         bar.setOrientation(LinearLayout.VERTICAL);
         bar.setBackgroundColor(colors.bar);
         // Videos show a loading text until playback or an error replaces it; pictures start blank
         // and get the hint or an error from showPicture.
         String loadingText = this.ref.getExtension().equals("video") ? "Loading Video" : "";
         TextView label = ViewFactory.createColoredLabel(factory, this, loadingText, TextStyle.FOOTNOTE, colors.onBar, 8);
         label.setPadding(ViewFactory.dpToPx(this, 16), ViewFactory.dpToPx(this, 8), ViewFactory.dpToPx(this, 16), ViewFactory.dpToPx(this, 4));
         label.setGravity(Gravity.CENTER);
         this.note = label;
         bar.addView(this.note);
         LinearLayout buttons = new LinearLayout(this);
         buttons.setOrientation(LinearLayout.HORIZONTAL);
         buttons.setPadding(ViewFactory.dpToPx(this, 12), ViewFactory.dpToPx(this, 8), ViewFactory.dpToPx(this, 12), ViewFactory.dpToPx(this, 16));
         byte defaultsMask = 4;
         Button saveButton = ViewFactory.createButton(this, "Save", ButtonStyle.ON_BAR, new MediaMenuAction(this, 1), defaultsMask);
         LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
         buttons.addView(saveButton, saveParams);
         Button openButton = ViewFactory.createButton(this, "Open With", ButtonStyle.ON_BAR, new MediaMenuAction(this, 2), defaultsMask);
         LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
         openParams.leftMargin = ViewFactory.dpToPx(this, 8);
         buttons.addView(openButton, openParams);
         // The Back button is added only on touch devices; elsewhere the hardware back key reaches
         // onBackPressed.
         if (!ViewFactory.isNonTouchDevice(this)) {
            Button backButton = ViewFactory.createButton(this, "Back", ButtonStyle.ON_BAR, new MediaMenuAction(this, 0), defaultsMask);
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            backParams.leftMargin = ViewFactory.dpToPx(this, 8);
            buttons.addView(backButton, backParams);
         }

         bar.addView(buttons);
         root.addView(bar);
         this.setContentView(root);
         if (this.ref.getExtension().equals("video")) {
            // Registered only for video; surfaceCreated then calls startVideo, which waits until
            // the bytes are present.
            this.surface.getHolder().addCallback(this);
         }

         // The fetch starts only after the content view is set, and the callback is given both the
         // activity and the attachment.
         ViewerHub.fetchBlob(attachment, new ResultCallback(this, attachment, 2));
         // Focus goes to the view that is shown, and onKeyDown pans only while the image has
         // focus.
         if (this.ref.getExtension().equals("video")) {
            this.surface.requestFocus();
         } else {
            this.image.requestFocus();
         }
      }
   }

   // Entry points used by the listener and runnable classes.
   public static void fitShownPicture(MediaActivity activity) {
      resetZoom(activity);
   }

   public static void onPictureClick(MediaActivity activity, View view) {
      zoomOnClick(activity, view);
   }

   public static void onVideoClick(MediaActivity activity, View view) {
      playPauseOnClick(activity, view);
   }

   public static boolean onVideoError(MediaActivity activity, MediaPlayer player, int what, int extra) {
      return showVideoError(activity, player, what, extra);
   }

   private static final void playPauseOnClick(MediaActivity activity, View view) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      activity.playPause();
   }

   private static final void zoomOnClick(MediaActivity activity, View view) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      activity.zoomStep();
   }

   /**
    * All drag state lives in the Ref boxes that dragger made for this listener, so each listener
    * keeps its own last position, moved flag and distance. Every event goes to the scale detector
    * first, and the method always returns true.
    */
   private static final boolean onDragTouch(MediaActivity activity, Ref.FloatRef lx, Ref.FloatRef ly, Ref.BooleanRef moved, Ref.FloatRef dist, View view, MotionEvent ev) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      Intrinsics.checkNotNullParameter(lx, "$lx");
      Intrinsics.checkNotNullParameter(ly, "$ly");
      Intrinsics.checkNotNullParameter(moved, "$moved");
      activity.getScaler().onTouchEvent(ev);
      switch (ev.getActionMasked()) {
         // A new gesture starts from the touch point with no movement recorded.
         case MotionEvent.ACTION_DOWN:
            lx.element = ev.getX();
            ly.element = ev.getY();
            moved.element = false;
            dist.element = 0.0F;
            break;
         case MotionEvent.ACTION_UP:
            // A gesture counts as a tap only when it has not panned more than 4 pixels and no
            // second finger came down.
            if (!moved.element) {
               view.performClick();
            }
            break;
         case MotionEvent.ACTION_MOVE:
            // Panning happens only with one finger, outside a pinch and while zoomed in; at zoom 1
            // the last position and the distance are never updated, so even a long drag ends in a
            // click.
            if (!activity.getScaler().isInProgress() && ev.getPointerCount() == 1 && activity.zoom > 1.0F) {
               activity.pan(ev.getX() - lx.element, ev.getY() - ly.element);
               // Adds the requested step, not the step pan allowed, as x plus y distance: moves of
               // (3,0) and then (2,1) give 3 and then 6, which passes 4 and marks the gesture as
               // moved.
               dist.element += Math.abs(ev.getX() - lx.element) + Math.abs(ev.getY() - ly.element);
               if (dist.element > 4.0F) {
                  moved.element = true;
               }

               lx.element = ev.getX();
               ly.element = ev.getY();
            }
            break;
         // A second finger rules out a tap for the rest of the gesture, so a pinch never ends in a
         // click.
         case MotionEvent.ACTION_POINTER_DOWN:
            moved.element = true;
            break;
         case MotionEvent.ACTION_POINTER_UP:
            // Continue dragging with the pointer that stays down
            int idx = ev.getActionIndex() == 0 ? 1 : 0;
            if (idx < ev.getPointerCount()) {
               lx.element = ev.getX(idx);
               ly.element = ev.getY(idx);
            }
      }

      return true;
   }

   /**
    * Releases the player and shows a message; it returns true, which as a MediaPlayer error result
    * marks the error as handled.
    */
   private static final boolean showVideoError(MediaActivity activity, MediaPlayer player, int what, int extra) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      activity.stopVideo();
      TextView label = activity.note;
      if (label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("note");
         throw null;
      } else {
         label.setText("Can't play video · Save it or Open With");
         return true;
      }
   }

   @Override
   public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
      Intrinsics.checkNotNullParameter(permissions, "permissions");
      Intrinsics.checkNotNullParameter(results, "grantResults");
      // Only request code 41 is handled; MediaSaver turns the grant results into an optional
      // message that is shown as a banner.
      if (code == 41) {
         String message = MediaSaver.onPermissionResult(this, results);
         if (message != null) {
            NoteBanner.post(this, message);
         }
      }
   }

   /**
    * Builds a new matrix every time, so any earlier pan is dropped: the drawable is fitted and
    * centred in the view, then scaled by zoom around the view centre. A 1000x500 drawable in a
    * 500x500 view becomes 500x250 at y 125..375; zoom 2 then gives x -250..750 and y 0..500.
    */
   private final void fit() {
      ImageView v = this.image;
      if (v == null) {
         Intrinsics.throwUninitializedPropertyAccessException("image");
         throw null;
      } else {
         Drawable d = v.getDrawable();
         // With no drawable yet the matrix is left as it is.
         if (d != null) {
            Matrix m = new Matrix();
            float dw = (float)d.getIntrinsicWidth();
            float dh = (float)d.getIntrinsicHeight();
            RectF src = new RectF(0.0F, 0.0F, dw, dh);
            ImageView view = this.image;
            if (view == null) {
               Intrinsics.throwUninitializedPropertyAccessException("image");
               throw null;
            } else {
               float vw = (float)view.getWidth();
               view = this.image;
               if (view == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("image");
                  throw null;
               } else {
                  float vh = (float)view.getHeight();
                  m.setRectToRect(src, new RectF(0.0F, 0.0F, vw, vh), Matrix.ScaleToFit.CENTER);
                  if (this.zoom != 1.0F) {
                     view = this.image;
                     if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("image");
                        throw null;
                     } else {
                        float cx = (float)view.getWidth() / 2.0F;
                        view = this.image;
                        if (view == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("image");
                           throw null;
                        } else {
                           m.postScale(this.zoom, this.zoom, cx, (float)view.getHeight() / 2.0F);
                        }
                     }
                  }

                  v = this.image;
                  if (v == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("image");
                     throw null;
                  } else {
                     v.setImageMatrix(m);
                  }
               }
            }
         }
      }
   }

   /**
    * Shifts the current matrix so the picture is centred on each axis where it fits, and elsewhere
    * leaves no empty gap at either edge.
    */
   public final void keepInside() {
      RectF r = this.shown();
      if (r != null) {
         ImageView view = this.image;
         if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("image");
            throw null;
         } else {
            Matrix cur = view.getImageMatrix();
            Matrix m = new Matrix(cur);
            float dx;
            if (r.right - r.left <= (float)this.image.getWidth()) {
               // Centres along this axis: a 300-wide picture at left 50 in a 500-wide view moves
               // by (500-300)/2-50 = 50.
               dx = ((float)this.image.getWidth() - (r.right - r.left)) / 2.0F - r.left;
            } else if (r.left > 0.0F) {
               dx = -r.left;
            } else {
               // The left edge is already at or past 0; if the right edge has come inside the
               // view, it is moved out to the view's right edge, otherwise nothing moves.
               dx = r.right < (float)this.image.getWidth() ? (float)this.image.getWidth() - r.right : 0.0F;
            }

            float dy;
            if (r.bottom - r.top <= (float)this.image.getHeight()) {
               dy = ((float)this.image.getHeight() - (r.bottom - r.top)) / 2.0F - r.top;
            } else if (r.top > 0.0F) {
               dy = -r.top;
            } else {
               dy = r.bottom < (float)this.image.getHeight() ? (float)this.image.getHeight() - r.bottom : 0.0F;
            }

            m.postTranslate(dx, dy);
            ImageView target = this.image;
            if (target == null) {
               Intrinsics.throwUninitializedPropertyAccessException("image");
               throw null;
            } else {
               target.setImageMatrix(m);
            }
         }
      }
   }

   /**
    * Returns false when there is no drawable or when both offsets from panOffset are 0. onKeyDown
    * relies on this to pass the key on, for example so Down at the edge can leave the picture.
    */
   public final boolean pan(float dx, float dy) {
      RectF r = this.shown();
      if (r == null) {
         return false;
      } else {
         // Each axis is limited separately, so a diagonal step at an edge can still move along the
         // other axis.
         float ex = panOffset(r.left, r.right, this.image.getWidth(), dx);
         float ey = panOffset(r.top, r.bottom, this.image.getHeight(), dy);
         if (ex == 0.0F && ey == 0.0F) {
            return false;
         } else {
            ImageView view = this.image;
            if (view == null) {
               Intrinsics.throwUninitializedPropertyAccessException("image");
               throw null;
            } else {
               Matrix cur = view.getImageMatrix();
               Matrix m = new Matrix(cur);
               m.postTranslate(ex, ey);
               view = this.image;
               if (view == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("image");
                  throw null;
               } else {
                  view.setImageMatrix(m);
                  return true;
               }
            }
         }
      }
   }

   /**
    * The part of a pan step d that keeps a picture spanning lo..hi covering a view of viewSize: 0
    * when it fits on that axis, else d limited so neither edge comes inside the view.
    */
   private static float panOffset(float lo, float hi, int viewSize, float d) {
      if (hi - lo <= (float)viewSize) {
         return 0.0F;
      }
      // With lo -250, hi 750 and viewSize 500, a step of +400 becomes min(250,400) = 250, so the
      // left edge stops at 0; a step of -600 becomes max(-250,-600) = -250, so the right edge
      // stops at 500.
      return Math.max((float)viewSize - hi, Math.min(-lo, d));
   }

   /**
    * Maps the drawable's full bounds through the current image matrix, giving where the picture
    * sits in view pixels; null when there is no drawable.
    */
   private final RectF shown() {
      ImageView view = this.image;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("image");
         throw null;
      } else {
         Drawable d = view.getDrawable();
         if (d == null) {
            return null;
         } else {
            RectF r = new RectF(0.0F, 0.0F, (float)d.getIntrinsicWidth(), (float)d.getIntrinsicHeight());
            view = this.image;
            if (view == null) {
               Intrinsics.throwUninitializedPropertyAccessException("image");
               throw null;
            } else {
               view.getImageMatrix().mapRect(r);
               return r;
            }
         }
      }
   }

   /**
    * The first call builds the detector through the lazy delegate, and later calls get the same
    * one.
    */
   private final ScaleGestureDetector getScaler() {
      return (ScaleGestureDetector)this.scalerDelegate.getValue();
   }

   /**
    * A video is paused, not released, and nothing here resumes it; a tap goes through playPause,
    * which starts the same player again. Player state errors are ignored.
    */
   @Override
   public void onPause() {
      AttachmentRef current = this.ref;
      if (Intrinsics.areEqual(current != null ? current.getExtension() : null, "video")) {
         try {
            MediaPlayer p = this.player;
            if (p != null) {
               p.pause();
            }
         } catch (Exception e) {
         }
      }

      super.onPause();
   }

   @Override
   public void onDestroy() {
      // Removes the ticker and releases any player before the activity goes away.
      this.stopVideo();
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      AttachmentRef current = this.ref;
      // For a zoomed picture, the first Back returns it to the fitted view and updates the hint;
      // Back at zoom 1, or for a video, leaves the activity.
      if (!Intrinsics.areEqual(current != null ? current.getExtension() : null, "video") && this.zoom > 1.0F) {
         this.zoom = 1.0F;
         this.fit();
         TextView label = this.note;
         if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("note");
            throw null;
         } else {
            label.setText(this.hint());
         }
      } else {
         super.onBackPressed();
      }
   }

   private final void zoomStep() {
      // Cycles 1 to 2 to 4 to 1; the thresholds sit just below the targets, so a value such as 3
      // goes to 4 and anything from 3.99 up goes back to 1.
      this.zoom = this.zoom < 1.99F ? 2.0F : (this.zoom < 3.99F ? 4.0F : 1.0F);
      this.fit();
      TextView label = this.note;
      if (label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("note");
         throw null;
      } else {
         label.setText(this.hint());
      }
   }

   /**
    * The key-based hint is used when there is no touchscreen or navigation is by D-pad, and it
    * mentions the arrows only while zoomed in, which is when onKeyDown pans.
    */
   public final String hint() {
      Configuration cfg = this.getResources().getConfiguration();
      boolean dpad = cfg.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH || cfg.navigation == Configuration.NAVIGATION_DPAD;
      return dpad ? (this.zoom > 1.0F ? "OK zooms · Arrows move · Down at the edge leaves" : "OK zooms") : "Pinch or tap to zoom · Drag to move";
   }

   /**
    * With no player a tap tries to create one; otherwise it toggles playback, ignoring state
    * errors such as a tap while the player is still preparing.
    */
   private final void playPause() {
      MediaPlayer p = this.player;
      if (p == null) {
         this.startVideo();
      } else {
         try {
            if (p.isPlaying()) {
               p.pause();
            } else {
               p.start();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Runs only when the bytes are present, the surface is ready and no player exists yet; it is
    * called from surfaceCreated and from a tap, so it can be tried again at any time. The player
    * is stored before setup so that the catch block's stopVideo releases it if setup fails.
    */
   public final void startVideo() {
      byte[] b = this.bytes;
      if (b != null) {
         if (this.holderReady && this.player == null) {
            MediaPlayer p = new MediaPlayer();
            this.player = p;

            try {
               p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
               p.setDataSource(new ByteArrayDataSource(1, b));
               SurfaceView surfaceView = this.surface;
               if (surfaceView == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("surface");
                  throw null;
               } else {
                  p.setDisplay(surfaceView.getHolder());
                  p.setOnPreparedListener(it -> onVideoPrepared(this, it));
                  p.setOnCompletionListener(it -> onVideoCompleted(this, it));
                  p.setOnErrorListener(new PlaybackErrorListener(1, this));
                  // Preparing is asynchronous; playback starts in onVideoPrepared, not here.
                  p.prepareAsync();
               }
            } catch (Exception e) {
               this.stopVideo();
               TextView label = this.note;
               if (label == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("note");
                  throw null;
               } else {
                  label.setText("Can't play video · Save it or Open With");
               }
            }
         }
      }
   }

   /**
    * Starts playback as soon as preparation ends and starts the ticker on the main thread.
    */
   private static final void onVideoPrepared(MediaActivity activity, MediaPlayer player) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      player.start();
      activity.main.post(activity.tick);
   }

   private static final void onVideoCompleted(MediaActivity activity, MediaPlayer player) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      // The ticker would write over "Ended"; a tap starts a fresh player.
      activity.stopVideo();
      TextView label = activity.note;
      if (label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("note");
         throw null;
      } else {
         label.setText("Ended");
      }
   }

   /**
    * Removes the ticker and clears the field before releasing, so the field is null even if
    * release throws. It can be called any number of times; with no player it only removes the
    * ticker.
    */
   private final void stopVideo() {
      this.main.removeCallbacks(this.tick);
      MediaPlayer p = this.player;
      this.player = null;
      if (p != null) {
         try {
            p.release();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Hands the bytes, MIME type and extension to MediaSaver and shows any message it returns as a
    * banner.
    */
   public final void save() {
      byte[] b = this.bytes;
      if (b != null) {
         AttachmentRef attachment = this.ref;
         if (attachment != null) {
            String extension = attachment.getExtension();
            String message = MediaSaver.saveFile(this, b, attachment.mime, extension);
            if (message != null) {
               NoteBanner.post(this, message);
            }
         }
      }
   }

   /**
    * Like save, but it opens the file through MediaSaver and shows no message.
    */
   public final void openWith() {
      byte[] b = this.bytes;
      if (b != null) {
         AttachmentRef attachment = this.ref;
         if (attachment != null) {
            String extension = attachment.getExtension();
            MediaSaver.openFile(this, b, attachment.mime, extension);
         }
      }
   }

   public final void showPicture(byte[] b) {
      DisplayMetrics dm = this.getResources().getDisplayMetrics();
      // The decode size limit is twice the longer screen side, capped at 2048: a 1080x2400 screen
      // gives 4800, so 2048 is used, while a 320x240 screen gives 640.
      Bitmap bmp = ThumbnailLoader.decodeSampled(Math.min(2048, Math.max(dm.widthPixels, dm.heightPixels) * 2), b);
      if (bmp == null) {
         TextView label = this.note;
         if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("note");
            throw null;
         } else {
            label.setText("Can't show picture · Save it or Open With");
         }
      } else {
         ImageView view = this.image;
         if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("image");
            throw null;
         } else {
            view.setImageBitmap(bmp);
            view = this.image;
            if (view == null) {
               Intrinsics.throwUninitializedPropertyAccessException("image");
               throw null;
            } else {
               // Posted to the image's message queue, so it runs after the new bitmap has been set
               // on the view.
               view.post(new ActionRunnable(5, this));
               TextView label = this.note;
               if (label == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("note");
                  throw null;
               } else {
                  label.setText(this.hint());
               }
            }
         }
      }
   }

   /**
    * Drops any zoom and pan by rebuilding the fitted matrix at zoom 1.
    */
   private static final void resetZoom(MediaActivity activity) {
      Intrinsics.checkNotNullParameter(activity, "this$0");
      activity.zoom = 1.0F;
      activity.fit();
   }

   /**
    * Each call creates new state boxes, so the returned listener shares its state with no other
    * listener.
    */
   private final View.OnTouchListener dragger() {
      final Ref.FloatRef lx = new Ref.FloatRef();
      final Ref.FloatRef ly = new Ref.FloatRef();
      final Ref.BooleanRef moved = new Ref.BooleanRef();
      final Ref.FloatRef dist = new Ref.FloatRef();
      return (view, event) -> onDragTouch(this, lx, ly, moved, dist, view, event);
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "h");
      this.holderReady = true;
      this.startVideo();
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "h");
      this.holderReady = false;
      this.stopVideo();
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      Intrinsics.checkNotNullParameter(holder, "h");
   }

   /**
    * Arrow keys pan a zoomed picture while the image has focus. Up pans by a positive dy to show
    * the part above, and so on. When pan returns false, because the picture is already at that
    * edge or nothing moves, the key goes to the default handling, so for example Down can move
    * focus to the buttons.
    */
   @Override
   public boolean onKeyDown(int code, KeyEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      AttachmentRef current = this.ref;
      if (!Intrinsics.areEqual(current != null ? current.getExtension() : null, "video") && this.image.hasFocus() && this.zoom > 1.0F) {
         // The step is 48 dp rounded to whole pixels: a density of 2.75 gives 132 + 0.5, which
         // truncates to 132, and a density of 1.5 gives 72.
         float step = (float)((int)((float)48 * this.getResources().getDisplayMetrics().density + 0.5F));
         boolean moved;
         switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
               moved = this.pan(0.0F, step);
               break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
               moved = this.pan(0.0F, -step);
               break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
               moved = this.pan(step, 0.0F);
               break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
               moved = this.pan(-step, 0.0F);
               break;
            default:
               moved = false;
         }

         if (moved) {
            return true;
         }
      }

      return super.onKeyDown(code, event);
   }
}
