/*
 * Shows a full-screen call screen that mirrors a call on the paired MorseHub phone and lets the
 * user answer, send it to voicemail or hang up, by touch or by hardware keys. render reads each
 * AppState, picks a layout, and stores its name in mode ("moving", "ringing", "active", or "pk"
 * plus the offered action names). The key handlers read mode and button visibility to decide what
 * a key does. Key presses are taken on down in dispatchKeyEvent and acted on at release through
 * press, which calls act. act reposts the call notification and then sends the action through
 * ViewerHub. onCreate builds every view that render and press touch, so it must run before either.
 * If no ringing or active call shows up within NO_CALL_MS, the screen closes itself.
 */
package cc.raltador.morsehub.viewer;

import app.core.AppState;
import app.core.HubActivity;
import app.core.ButtonStyle;
import app.core.CallActionLambda;
import app.core.CallLauncher;
import app.core.CallNotifier;
import app.core.CallScreenHelper;
import app.core.CallAction;
import app.core.PhoneCallUtil;
import app.core.StringTriple;
import app.core.SyncSession;
import app.core.TextStyle;
import app.core.ViewFactory;
import app.core.ViewerHub;
import app.core.WrapTextView;

import kotlin.collections.CollectionsKt;

import kotlin.collections.SetsKt;

import kotlin.text.StringsKt;

import android.app.KeyguardManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CallActivity
        extends HubActivity
{
    /**
     * Delay before the screen closes when render has never seen a ringing or active call: 8,000 ms
     * is 8 seconds.
     */
    public final static long NO_CALL_MS = 8_000l;
    /**
     * Only these key codes are intercepted by dispatchKeyEvent; every other key goes straight to
     * the base class.
     */
    private static final Set<Integer> TAKEN = SetsKt.setOf( new Integer[]{ KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_ENDCALL, KeyEvent.KEYCODE_VOLUME_DOWN } );
    /**
     * Codes whose down event was consumed and whose up has not arrived yet. An up triggers press
     * only if its code is removed from here, so a release without a consumed press does nothing.
     */
    private final HashSet<Integer> held = new HashSet<>();
    private TextView state;
    private TextView name;
    private TextView hint;
    private FrameLayout avatarHolder;
    private Button blockBtn;
    private Button answer;
    private Button decline;
    private Button hangUp;
    private TextView keys;
    /**
     * Taken from the "key" intent extra, or "" when the extra is missing. It is stored as
     * CallLauncher.dismissedKey when the user dismisses the screen, and it is passed to the
     * avatar.
     */
    private String key;
    private String who;
    private boolean privacy = true;
    /**
     * Name of the layout render last applied. Comparing against it lets render move focus only
     * when the layout changes, not on every state update. It stays "" until a call is rendered.
     */
    private String mode = "";
    /**
     * waiting makes sure the no-call timeout is posted only once. seenCall latches true once a
     * ringing or active state is seen and is never reset.
     */
    private boolean waiting, seenCall;

    /**
     * Focuses the button and passes its tag (the action name set in onCreate) to armOk, or passes
     * null when the tag is not a String.
     */
    private void focusFirst( View button ) {
        button.requestFocus();
        Object tag = button.getTag();
        armOk( tag instanceof String s ? s : null );
    }

    /**
     * Counts the device as unlocked when the keyguard service is missing or throws.
     */
    private boolean locked() { try { return ((KeyguardManager) getSystemService( KeyguardManager.class )).isKeyguardLocked(); } catch ( Exception ignored ) {} return false; }

    /**
     * Closes the screen only if no call was ever seen and it is not already closing. For example,
     * if "ringing" was rendered at 3 s, the 8 s timeout does nothing.
     */
    public static void onNoCallTimeout( CallActivity activity ) { if ( !activity.seenCall && !activity.isFinishing() ) activity.finish(); }

    public void act( String action ) { CallNotifier.repostCall( this ); ViewerHub.sendCallAction( action ); }

    /**
     * True only when the stored call is ringing, the screen is not in "moving" mode, and this
     * phone shows no call of its own. This decides whether Volume Down is taken to silence the
     * call.
     */
    private boolean ringing() {
        var call = ViewerHub.getStore().call;
        if ( !Objects.equals( call != null ? call.state : null, "ringing" ) || Objects.equals( mode, "moving" ) ) return false;
        // a ringtone, in-call or in-communication audio mode or a ringing or off-hook line mean this phone has its own call
        int audioMode;
        // A missing or failing audio service gives mode 0, which matches none of the three call
        // modes below and so counts as no local call.
        try { AudioManager am = getSystemService( AudioManager.class ); audioMode = am != null ? am.getMode() : 0; } catch ( Exception e ) { audioMode = 0; }
        String phoneState = PhoneCallUtil.callState;
        return audioMode != AudioManager.MODE_RINGTONE && audioMode != AudioManager.MODE_IN_CALL && audioMode != AudioManager.MODE_IN_COMMUNICATION && !Objects.equals( phoneState, "ringing" ) && !Objects.equals( phoneState, "offhook" );
    }

    /**
     * Call and End Call keys are always taken in "moving" mode. Otherwise they are taken only
     * while this phone has no call of its own, so a local call still gets the hardware keys.
     */
    private boolean takesCallKeys( int code ) {
        if ( code != KeyEvent.KEYCODE_CALL && code != KeyEvent.KEYCODE_ENDCALL ) return false;
        if ( Objects.equals( mode, "moving" ) ) return true;
        int audioMode;
        try { AudioManager am = getSystemService( AudioManager.class ); audioMode = am != null ? am.getMode() : 0; } catch ( Exception e ) { audioMode = 0; }
        String phoneState = PhoneCallUtil.callState;
        return audioMode != AudioManager.MODE_RINGTONE && audioMode != AudioManager.MODE_IN_CALL && audioMode != AudioManager.MODE_IN_COMMUNICATION && !Objects.equals( phoneState, "ringing" ) && !Objects.equals( phoneState, "offhook" );
    }

    private void press( int code ) {
        if ( code == KeyEvent.KEYCODE_CALL ) {
            // Call key: it answers when Answer is shown. In "moving" mode it accepts the local
            // incoming call. While plainly ringing, it only tells the user to answer on the other
            // phone.
            if ( answer.getVisibility() == View.VISIBLE ) {
                act( "pickup" );
            }
            else if ( Objects.equals( mode, "moving" ) ) {
                PhoneCallUtil.acceptIncomingCall( this );
            }
            else if ( Objects.equals( mode, "ringing" ) ) {
                toast( "Answer on MorseHub phone" );
            }
        }
        else if ( code == KeyEvent.KEYCODE_ENDCALL ) {
            // End Call prefers Voicemail over Hang Up and does nothing if neither button is shown.
            if ( decline.getVisibility() == View.VISIBLE ) {
                act( "decline" );
            }
            else if ( hangUp.getVisibility() == View.VISIBLE ) {
                act( "end" );
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent e ) {
        int keyCode = e.getKeyCode();
        if ( !TAKEN.contains( keyCode ) ) return super.dispatchKeyEvent( e );
        // Call keys that takesCallKeys refuses pass through. Volume Down goes on to its own check.
        if ( keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && !takesCallKeys( keyCode ) ) return super.dispatchKeyEvent( e );
        if ( e.getAction() == KeyEvent.ACTION_DOWN ) {
            // Volume Down is taken only while ringing() holds. Otherwise it changes the volume as
            // usual.
            if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !ringing() ) return super.dispatchKeyEvent( e );
            // Repeats are consumed but ignored. On the first down, Volume Down silences the call
            // at once by cancelling the notification and marking this call as dismissed.
            if ( e.getRepeatCount() == 0 ) {
                held.add( keyCode );
                if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
                    CallNotifier.cancelCall( this );
                    CallLauncher.dismissedKey = key;
                }
            }
            return true;
        }
        if ( e.getAction() == KeyEvent.ACTION_UP ) {
            boolean removed = held.remove( keyCode );
            // A Volume Down release whose press was not taken belongs to the system volume
            // handling, so it passes on.
            if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !removed ) return super.dispatchKeyEvent( e );
            // Cancelled releases are consumed without acting. Volume Down reaches press but
            // matches neither branch there, so its only effect is the silencing done on down.
            if ( removed && !e.isCanceled() ) press( keyCode );
            return true;
        }
        // Any other action on a taken key is swallowed.
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Returns true for call keys whenever takesCallKeys does, so the base class never handles
        // them then.
        return takesCallKeys( keyCode ) || super.onKeyDown( keyCode, event );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        return takesCallKeys( keyCode ) || super.onKeyUp( keyCode, event );
    }

    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        key = getIntent().getStringExtra( "key" );
        if ( key == null ) key = "";
        who = getIntent().getStringExtra( "who" );
        // Caller hiding defaults to on when the intent does not say otherwise.
        privacy = getIntent().getBooleanExtra( "privacy", true );
        // The helper calls run only on API O_MR1 and later. The window flags below are added on
        // every version.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) { CallScreenHelper.showOverLockScreen( this ); CallScreenHelper.turnScreenOn( this ); }
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON ); getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        var vf = ViewFactory.INSTANCE;
        var colors = ViewFactory.getColorScheme(this);
        boolean small = ViewFactory.isSmallScreen(this);
        LinearLayout col = ViewFactory.createPaddedColumn(this, ViewFactory.getScreenPadding(this));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(ViewFactory.dpToPx(this, ViewFactory.getScreenPadding(this)), ViewFactory.dpToPx(this, ViewFactory.getScreenPadding(this)),
                      ViewFactory.dpToPx(this, ViewFactory.getScreenPadding(this)), ViewFactory.dpToPx(this, 16));
        // The header is left out on small screens to leave room for the buttons.
        if ( !small ) {
            var header = ViewFactory.createHeader(this, 20, false, false, false, 14);
            var headerParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ); headerParams.topMargin = ViewFactory.dpToPx( this, 8 ); col.addView( header, headerParams );}
        // This spacer and the one added before the buttons share the leftover height. That centres
        // the caller block and pushes the buttons toward the bottom.
        var spacer = new View( this ); col.addView( spacer, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f ) );
        avatarHolder = new FrameLayout(this);
        col.addView( avatarHolder, new LinearLayout.LayoutParams( ViewFactory.dpToPx( this, small ? 48 : 88 ), ViewFactory.dpToPx( this, small ? 48 : 88 ) ) );
        state = ViewFactory.createLabel(this, "Incoming Call", small ? TextStyle.CAPTION : TextStyle.SUBHEAD, colors.messageHintText, 600);
        state.setGravity(Gravity.CENTER);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        col.addView( state, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, small ? 6 : 16 ), 0, 0, 0, 119 ) );

        name = ViewFactory.createColoredLabel(vf, this, "", TextStyle.TITLE, 0, 12);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        ((WrapTextView)name).setPacks(false);
        name.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        col.addView( name, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, 2 ), 0, 0, 0, 119 ) );
        hint = ViewFactory.createColoredLabel(vf, this, "", small ? TextStyle.FOOTNOTE : TextStyle.SUBHEAD, colors.messagePreviewText, 8);
        hint.setGravity(Gravity.CENTER);
        col.addView( hint, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, small ? 4 : 10 ), 0, 0, 0, 119 ) );
        // The banner button starts hidden; render shows it only when a fix is needed during a
        // pickup ring.
        blockBtn = ViewFactory.createButton(this, "Allow Phone Access", ButtonStyle.OUTLINE, new CallActionLambda( this, 1 ), 4);
        blockBtn.setVisibility(View.GONE);
        col.addView( blockBtn, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, small ? 6 : 10 ), 0, 0, 0, 119 ) );
        col.addView( new View( this ), new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f ) );
        int buttonHeight = ViewFactory.dpToPx( this, small ? 48 : 52 );
        answer = ViewFactory.createButton(this, "Answer", ButtonStyle.PRIMARY, v -> { act( "pickup" ); }, 4);
        answer.setMinHeight(buttonHeight);
        answer.setMinimumHeight(buttonHeight);
        // Each tag holds the action name that focusFirst hands to armOk.
        answer.setTag("pickup");
        col.addView( answer, ViewFactory.lp( vf, 0.0f, 0, 0, 0, 0, 127 ) );
        decline = ViewFactory.createButton(this, "Voicemail", ButtonStyle.PLAIN, v -> { act( "decline" ); }, 4);
        decline.setMinHeight(buttonHeight);
        decline.setMinimumHeight(buttonHeight);
        decline.setTag("decline");
        col.addView( decline, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, small ? 6 : 10 ), 0, 0, 0, 119 ) );
        hangUp = ViewFactory.createButton(this, "Hang Up", ButtonStyle.DESTRUCTIVE, v -> { act( "end" ); }, 4);
        hangUp.setMinHeight(buttonHeight);
        hangUp.setMinimumHeight(buttonHeight);
        // The initial layout is an incoming call with Answer focused and Hang Up hidden until
        // render decides otherwise.
        hangUp.setVisibility(View.GONE);
        hangUp.setTag("end");
        col.addView( hangUp, ViewFactory.lp( vf, 0.0f, 0, 0, 0, 0, 127 ) );
        keys = ViewFactory.createColoredLabel(vf, this, "OK: Voicemail", TextStyle.CAPTION, colors.messageHintText, 8);
        keys.setGravity(Gravity.CENTER);
        // The key hint is shown at first only on non-touch devices.
        keys.setVisibility(ViewFactory.isNonTouchDevice(this) ? View.VISIBLE : View.GONE);
        keys.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        col.addView( keys, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, 6 ), 0, 0, 0, 119 ) );
        // fillViewport lets the weighted spacers stretch to screen height, while small screens can
        // still scroll.
        var root = new ScrollView( this ); root.setFillViewport( true ); root.setBackgroundColor( colors.canvasBg ); root.addView( col ); setContentView( root );
        answer.requestFocus();
    }

    @Override
    public void onPause() { CallLauncher.screenVisible = false; super.onPause(); }

    @Override
    public void onResume() { super.onResume(); CallLauncher.screenVisible = true;
        // Back from a fix (phone access, battery saver): the session reads again what is in the way.
        SyncSession hub = ViewerHub.getHub(); if ( hub != null ) ViewerHub.workerHandler.post( hub::scheduleRefresh ); }

    @Override
    public void onBackPressed() {
        // Leaving with Back marks this call as dismissed before the activity closes.
        CallLauncher.dismissedKey = key;
        super.onBackPressed();
    }

    @Override
    public void render( AppState s ) {
        // Any ringing or active state latches seenCall, which later decides between closing at
        // once and waiting for the timeout.
        var call = s.call; String callState = call != null ? call.state : null; if ( Objects.equals( callState, "ringing" ) || Objects.equals( callState, "active" ) ) seenCall = true;
        var ring = s.pickupRing;
        // Banner only while a paired call rings and phone permission or battery saver gets in the way of picking it up
        StringTriple banner;
        // A banner appears only for a ringing pickup call whose fix is "phone" or "battery". For
        // example, with ringing, pickupRing set and fixNeeded "battery", the button reads "Battery
        // Saver On".
        if ( Objects.equals( callState, "ringing" ) && ring != null ) {
            if ( Objects.equals( s.fixNeeded, "phone" ) ) banner = new StringTriple( "Allow Phone Access", "Pick Up Calls needs it", "Allow");
            else if ( Objects.equals( s.fixNeeded, "battery" ) ) banner = new StringTriple( "Battery Saver On", "May miss picked up calls", "Fix");
            else banner = null;
        }
        else banner = null;
        var vf = ViewFactory.INSTANCE;
        // Only the first string of the triple is used here.
        ViewFactory.setVisibleOrGone(blockBtn, banner == null);
        if ( banner != null ) blockBtn.setText( banner.first );
        // The screen stays on until a call that was seen stops ringing. Once the state is
        // "active", the flag is cleared and the screen may sleep during the call.
        if ( seenCall && !Objects.equals( callState, "ringing" ) ) getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        else getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        var movingText = s.movingText;
        // The remote call ended but movingText is present after a seen call. The text goes into
        // hint, and mode "moving" makes the call keys accept the local call through press.
        if ( ( callState == null || callState.equals( "idle" ) ) && movingText != null && seenCall ) {
            state.setText("Personal Call"); hint.setText(movingText); ViewFactory.setVisibleOrGone(hint, false);
            ViewFactory.setVisibleOrGone(answer, true); ViewFactory.setVisibleOrGone(decline, true); ViewFactory.setVisibleOrGone(hangUp, true); ViewFactory.setVisibleOrGone(keys, true); mode = "moving"; return;
        }
        // Idle after "moving" or after a seen call closes the screen. Idle before any call starts
        // the one-off timeout instead.
        if ( callState == null || callState.equals( "idle" ) ) {
            if ( "moving".equals( mode ) ) finish();
            else if ( seenCall ) finish();
            else if ( !waiting ) { waiting = true; var decor = getWindow().getDecorView(); decor.postDelayed( () -> onNoCallTimeout( this ), NO_CALL_MS ); }
            return;}
        // Strips a leading "Call from " or "On call with ". For example, "Call from 555 0100"
        // gives "555 0100". A label with neither prefix comes back unchanged and becomes null, as
        // does "an unknown number".
        boolean hideCaller = privacy && locked(); String callerName = StringsKt.removePrefix( StringsKt.removePrefix( call.label, "Call from " ), "On call with " );
        if ( callerName.equals( call.label ) || callerName.equals( "an unknown number" ) ) callerName = null;
        // The intent's "who" extra takes priority over the name parsed from the label, and hiding
        // overrides both.
        String shownName = hideCaller ? null : ( who != null ? who : callerName );
        // The avatar is built once, on the first render that has a call. Later name changes do not
        // rebuild it.
        if ( avatarHolder.getChildCount() == 0 ) avatarHolder.addView( vf.createAvatar(this, key, shownName, ViewFactory.isSmallScreen(this) ? 48 : 88) );
        List<CallAction> actions = call.actions;
        String pending = s.pendingAction != null ? s.pendingAction : "";
        // Pickup ring: the paired phone offers actions that this device can trigger.
        if ( callState.equals( "ringing" ) && ring != null ) {
        List<String> choices = new ArrayList<>( CollectionsKt.collectionSizeOrDefault( actions, 10 ) ); for ( var c : actions ) choices.add( c.name );
            state.setText("Personal Call"); name.setText(hideCaller ? "" : ring.name); ViewFactory.setVisibleOrGone(name, hideCaller);
            hint.setText(movingText != null ? movingText : ring.line != null ? ring.line : "");
            ViewFactory.setVisibleOrGone(hint, hint.getText().length() == 0);
            answer.setText(pending.equals( "pickup" ) ? "Answering" : "Answer");
            decline.setText(pending.equals( "decline" ) ? "Sending to Voicemail" : "Voicemail");
            // Answer and Decline depend on whether "pickup" or "decline" is offered and on whether
            // movingText is present.
            ViewFactory.setVisibleOrGone(answer, !choices.contains("pickup") || movingText != null);
            ViewFactory.setVisibleOrGone(decline, !choices.contains("decline") || movingText != null);
            ViewFactory.setVisibleOrGone(hangUp, true);
            // The hardware Call key is checked only when pickup is offered. Any failure counts as
            // no key.
            boolean hasCallKey = false; if ( choices.contains( "pickup" ) ) { try { hasCallKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_CALL ); } catch ( Throwable ignored ) {} }
            keys.setText(choices.contains("pickup") ? hasCallKey ? "OK or Call key: Answer · Down: Voicemail" : "OK: Answer · Down: Voicemail" : "OK: Voicemail");
            ViewFactory.setVisibleOrGone(keys, !ViewFactory.isNonTouchDevice(this) || choices.isEmpty());
            // Mode encodes the offered names, for example "pk[pickup, decline]", so focus moves
            // again only when that set changes.
            if ( !Objects.equals( mode, "pk" + choices ) ) { mode = "pk" + choices; focusFirst( answer.getVisibility() == View.VISIBLE ? answer : decline ); }
            return; }
        ViewFactory.setVisibleOrGone(hint, false); ViewFactory.setVisibleOrGone(keys, !ViewFactory.isNonTouchDevice(this));
        // Plain ringing: Answer is always hidden because answering happens on the other phone.
        // Voicemail appears only if "decline" is offered.
        if ( callState.equals( "ringing" ) ) {
            state.setText("Incoming Call"); name.setText(hideCaller ? "" : shownName != null ? shownName : "Unknown Number"); ViewFactory.setVisibleOrGone(name, hideCaller);
            hint.setText(hideCaller ? "Unlock to see who's calling\nAnswer on MorseHub phone" : "Answer on MorseHub phone");
            decline.setText(pending.equals( "decline" ) ? "Sending to Voicemail" : "Voicemail");
            keys.setText("OK: Voicemail");
            List<String> choices = new ArrayList<>( CollectionsKt.collectionSizeOrDefault( actions, 10 ) ); for ( var c : actions ) choices.add( c.name );
            answer.setVisibility( View.GONE );
            decline.setVisibility( choices.contains( "decline" ) ? View.VISIBLE : View.GONE );
            hangUp.setVisibility( View.GONE );
            // Decline is focused once, on entering this layout.
            if ( !Objects.equals( mode, "ringing" ) ) { mode = "ringing"; focusFirst( decline ); } }
        else {
        // Any state other than null, "idle" or "ringing" is treated as an active call.
        state.setText("On Call"); name.setText(shownName != null ? shownName : ""); ViewFactory.setVisibleOrGone(name, shownName == null); hint.setText("Call is on MorseHub phone");
            hangUp.setText(pending.equals( "end" ) ? "Hanging Up" : "Hang Up");
            keys.setText("OK: Hang Up");
            // noEnd stays true unless an action named "end" is offered, and it drives the Hang Up
            // toggle below.
            boolean noEnd = true; for ( var c : actions ) if ( Objects.equals( c.name, "end" ) ) { noEnd = false; break; }
            ViewFactory.setVisibleOrGone(answer, true); ViewFactory.setVisibleOrGone(decline, true); ViewFactory.setVisibleOrGone(hangUp, noEnd);
            // Hang Up is focused once, on entering the active layout.
            if ( !Objects.equals( mode, "active" ) ) { mode = "active"; focusFirst( hangUp ); } }
    }
}
