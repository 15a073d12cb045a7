package cc.raltador.morsehub.viewer;

import app.core.AppState;
import app.core.BaseActivity2;
import app.core.ButtonStyle;
import app.core.CallActionLambda;
import app.core.CallLauncher;
import app.core.CallNotifier;
import app.core.CallScreenHelper;
import app.core.Contact;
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
        extends BaseActivity2
{
    public final static long NO_CALL_MS = 8_000l;
    private static final Set<Integer> TAKEN = SetsKt.setOf( new Integer[]{ 5, 6, 25 } );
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
    private String key;
    private String who;
    private boolean privacy = true;
    private String mode = "";
    private boolean waiting, seenCall;

    private void focusFirst( View button ) {
        button.requestFocus();
        Object tag = button.getTag();
        armOk( tag instanceof String s ? s : null );
    }

    private boolean locked() { try { return ((KeyguardManager) getSystemService( KeyguardManager.class )).isKeyguardLocked(); } catch ( Exception ignored ) {} return false; }

    public static void onNoCallTimeout( CallActivity activity ) { if ( !activity.seenCall && !activity.isFinishing() ) activity.finish(); }

    public void act( String action ) { CallNotifier.repostCall( this ); ViewerHub.sendCallAction( action ); }

    private boolean ringing() {
        var ks = ViewerHub.getStore().keyState;
        if ( !Objects.equals( ks != null ? (String) ks.state : null, "ringing" ) || Objects.equals( mode, "moving" ) ) return false;
        // audio modes 1-3 (ringtone, in call, in communication) or a ringing or off-hook line mean this phone has its own call
        int audioMode;
        try { AudioManager am = getSystemService( AudioManager.class ); audioMode = am != null ? am.getMode() : 0; } catch ( Exception e ) { audioMode = 0; }
        String phoneState = PhoneCallUtil.callState;
        return audioMode != 1 && audioMode != 2 && audioMode != 3 && !Objects.equals( phoneState, "ringing" ) && !Objects.equals( phoneState, "offhook" );
    }

    private boolean takesCallKeys( int code ) {
        if ( code != 5 && code != 6 ) return false;
        if ( Objects.equals( mode, "moving" ) ) return true;
        int audioMode;
        try { AudioManager am = getSystemService( AudioManager.class ); audioMode = am != null ? am.getMode() : 0; } catch ( Exception e ) { audioMode = 0; }
        String phoneState = PhoneCallUtil.callState;
        return audioMode != 1 && audioMode != 2 && audioMode != 3 && !Objects.equals( phoneState, "ringing" ) && !Objects.equals( phoneState, "offhook" );
    }

    private void press( int code ) {
        if ( code == 5 ) {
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
        else if ( code == 6 ) {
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
        int kc = e.getKeyCode();
        if ( !TAKEN.contains( kc ) ) return super.dispatchKeyEvent( e );
        if ( kc != 25 && !takesCallKeys( kc ) ) return super.dispatchKeyEvent( e );
        if ( e.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( kc == 25 && !ringing() ) return super.dispatchKeyEvent( e );
            if ( e.getRepeatCount() == 0 ) {
                held.add( kc );
                if ( kc == 25 ) {
                    CallNotifier.cancelCall( this );
                    CallLauncher.pendingNumber = key;
                }
            }
            return true;
        }
        if ( e.getAction() == KeyEvent.ACTION_UP ) {
            boolean removed = held.remove( kc );
            if ( kc == 25 && !removed ) return super.dispatchKeyEvent( e );
            if ( removed && !e.isCanceled() ) press( kc );
            return true;
        }
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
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
        privacy = getIntent().getBooleanExtra( "privacy", true );
        if ( Build.VERSION.SDK_INT >= 27 ) { CallScreenHelper.showOverLockScreen( this ); CallScreenHelper.turnScreenOn( this ); }
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON ); getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        var vf = ViewFactory.INSTANCE;
        var c = ViewFactory.getColorScheme(this);
        boolean sm = ViewFactory.isSmallScreen(this);
        LinearLayout col = ViewFactory.createPaddedColumn(this, ViewFactory.getScreenPadding(this));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(ViewFactory.dpToPx(this, ViewFactory.getScreenPadding(this)), ViewFactory.dpToPx(this, ViewFactory.getScreenPadding(this)),
                      ViewFactory.dpToPx(this, ViewFactory.getScreenPadding(this)), ViewFactory.dpToPx(this, 16));
        if ( !sm ) {
            var header = ViewFactory.createHeader(this, 20, false, false, false, 14);
            var hp = new LinearLayout.LayoutParams( -2, -2 ); hp.topMargin = ViewFactory.dpToPx( this, 8 ); col.addView( header, hp );}
        var spc = new View( this ); col.addView( spc, new LinearLayout.LayoutParams( -1, 0, 1f ) );
        avatarHolder = new FrameLayout(this);
        col.addView( avatarHolder, new LinearLayout.LayoutParams( ViewFactory.dpToPx( this, sm ? 48 : 88 ), ViewFactory.dpToPx( this, sm ? 48 : 88 ) ) );
        state = ViewFactory.createLabel(this, "Incoming Call", sm ? TextStyle.CAPTION : TextStyle.SUBHEAD, c.messageHintText, 600);
        state.setGravity(Gravity.CENTER);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        col.addView( state, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, sm ? 6 : 16 ), 0, 0, 0, 119 ) );

        name = ViewFactory.createColoredLabel(vf, this, "", TextStyle.TITLE, 0, 12);
        var name = this.name;
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        ((WrapTextView)name).setPacks(false);
        var name2 = this.name;
        name2.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        var name3 = this.name;
        col.addView( name3, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, 2 ), 0, 0, 0, 119 ) );
        hint = ViewFactory.createColoredLabel(vf, this, "", sm ? TextStyle.FOOTNOTE : TextStyle.SUBHEAD, c.messagePreviewText, 8);
        var hint = this.hint;
        hint.setGravity(Gravity.CENTER);
        var hint2 = this.hint;
        col.addView( hint2, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, sm ? 4 : 10 ), 0, 0, 0, 119 ) );
        blockBtn = ViewFactory.createButton(this, "Allow Phone Access", ButtonStyle.OUTLINE, new CallActionLambda( this, 1 ), 4);
        var block = this.blockBtn;
        block.setVisibility(View.GONE);
        var block2 = this.blockBtn;
        col.addView( block2, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, sm ? 6 : 10 ), 0, 0, 0, 119 ) );
        col.addView( new View( this ), new LinearLayout.LayoutParams( -1, 0, 1f ) );
        int bh = ViewFactory.dpToPx( this, sm ? 48 : 52 );
        answer = ViewFactory.createButton(this, "Answer", ButtonStyle.PRIMARY, v -> { act( "pickup" ); }, 4);
        var answer = this.answer;
        answer.setMinHeight(bh);
        answer.setMinimumHeight(bh);
        var answer2 = this.answer;
        answer2.setTag("pickup");
        var answer3 = this.answer;
        col.addView( answer3, ViewFactory.lp( vf, 0.0f, 0, 0, 0, 0, 127 ) );
        decline = ViewFactory.createButton(this, "Voicemail", ButtonStyle.PLAIN, v -> { act( "decline" ); }, 4);
        var decline = this.decline;
        decline.setMinHeight(bh);
        decline.setMinimumHeight(bh);
        var decline2 = this.decline;
        decline2.setTag("decline");
        var decline3 = this.decline;
        col.addView( decline3, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, sm ? 6 : 10 ), 0, 0, 0, 119 ) );
        hangUp = ViewFactory.createButton(this, "Hang Up", ButtonStyle.DESTRUCTIVE, v -> { act( "end" ); }, 4);
        var hangUp = this.hangUp;
        hangUp.setMinHeight(bh);
        hangUp.setMinimumHeight(bh);
        var hangUp2 = this.hangUp;
        hangUp2.setVisibility(View.GONE);
        var hangUp3 = this.hangUp;
        hangUp3.setTag("end");
        var hangUp4 = this.hangUp;
        col.addView( hangUp4, ViewFactory.lp( vf, 0.0f, 0, 0, 0, 0, 127 ) );
        keys = ViewFactory.createColoredLabel(vf, this, "OK: Voicemail", TextStyle.CAPTION, c.messageHintText, 8);
        var keys = this.keys;
        keys.setGravity(Gravity.CENTER);
        var keys2 = this.keys;
        keys2.setVisibility(ViewFactory.isNonTouchDevice(this) ? View.VISIBLE : View.GONE);
        var keys3 = this.keys;
        keys3.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        var keys4 = this.keys;
        col.addView( keys4, ViewFactory.lp( vf, 0.0f, ViewFactory.dpToPx( this, 6 ), 0, 0, 0, 119 ) );
        var root = new ScrollView( this ); root.setFillViewport( true ); root.setBackgroundColor( c.canvasBg ); root.addView( col ); setContentView( root );
        var first = answer;
        first.requestFocus();
    }

    @Override
    public void onPause() { CallLauncher.screenVisible = false; super.onPause(); }

    @Override
    public void onResume() { super.onResume(); CallLauncher.screenVisible = true;
        // Back from a fix (phone access, battery saver): the session reads again what is in the way.
        SyncSession hub = ViewerHub.getHub(); if ( hub != null ) ViewerHub.workerHandler.post( hub::scheduleRefresh ); }

    @Override
    public void onBackPressed() {
        CallLauncher.pendingNumber = key;
        super.onBackPressed();
    }

    @Override
    public void render( AppState s ) {
        var ks = s.keyState; String k = ks != null ? (String) ks.state : null; if ( Objects.equals( k, "ringing" ) || Objects.equals( k, "active" ) ) seenCall = true;
        var pp = s.ringTone;
        // Banner only while a paired call rings and phone permission or battery saver gets in the way of picking it up
        StringTriple perm;
        if ( Objects.equals( k, "ringing" ) && pp != null ) {
            if ( Objects.equals( s.statusText, "phone" ) ) perm = new StringTriple( "Allow Phone Access", "Pick Up Calls needs it", "Allow");
            else if ( Objects.equals( s.statusText, "battery" ) ) perm = new StringTriple( "Battery Saver On", "May miss picked up calls", "Fix");
            else perm = null;
        }
        else perm = null;
        var vf = ViewFactory.INSTANCE;
        ViewFactory.setVisibleOrGone(blockBtn, perm == null);
        if ( perm != null ) blockBtn.setText( perm.first );
        if ( seenCall && !Objects.equals( k, "ringing" ) ) getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        else getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        var ti = s.headerTitle;
        if ( ( k == null || k.equals( "idle" ) ) && ti != null && seenCall ) {
            state.setText("Personal Call"); hint.setText(ti); ViewFactory.setVisibleOrGone(hint, false);
            ViewFactory.setVisibleOrGone(answer, true); ViewFactory.setVisibleOrGone(decline, true); ViewFactory.setVisibleOrGone(hangUp, true); ViewFactory.setVisibleOrGone(keys, true); mode = "moving"; return;
        }
        if ( k == null || k.equals( "idle" ) ) {
            if ( "moving".equals( mode ) ) finish();
            else if ( seenCall ) finish();
            else if ( !waiting ) { waiting = true; var decor = getWindow().getDecorView(); decor.postDelayed( () -> onNoCallTimeout( this ), NO_CALL_MS ); }
            return;}
        boolean pk = privacy && locked(); String cn = StringsKt.removePrefix( StringsKt.removePrefix( (String) ks.label, "Call from " ), "On call with " );
        if ( cn.equals( (String) ks.label ) || cn.equals( "an unknown number" ) ) cn = null;
        String who2 = pk ? null : ( who != null ? who : cn );
        if ( avatarHolder.getChildCount() == 0 ) avatarHolder.addView( vf.createAvatar(this, key, who2, ViewFactory.isSmallScreen(this) ? 48 : 88) );
        List<Contact> contacts = (List<Contact>) ks.actions;
        String me = s.deviceId != null ? s.deviceId : "";
        if ( k.equals( "ringing" ) && pp != null ) {
        List<String> choices = new ArrayList<>( CollectionsKt.collectionSizeOrDefault( contacts, 10 ) ); for ( var c : contacts ) choices.add( c.name );
            state.setText("Personal Call"); name.setText(pk ? "" : pp.name); ViewFactory.setVisibleOrGone(name, pk);
            hint.setText(ti != null ? ti : pp.line != null ? pp.line : "");
            ViewFactory.setVisibleOrGone(hint, hint.getText().length() == 0);
            answer.setText(me.equals( "pickup" ) ? "Answering" : "Answer");
            decline.setText(me.equals( "decline" ) ? "Sending to Voicemail" : "Voicemail");
            ViewFactory.setVisibleOrGone(answer, !choices.contains("pickup") || ti != null);
            ViewFactory.setVisibleOrGone(decline, !choices.contains("decline") || ti != null);
            ViewFactory.setVisibleOrGone(hangUp, true);
            boolean aud = false; if ( choices.contains( "pickup" ) ) { try { aud = KeyCharacterMap.deviceHasKey( 5 ); } catch ( Throwable ignored ) {} }
            keys.setText(choices.contains("pickup") ? aud ? "OK or Call key: Answer · Down: Voicemail" : "OK: Answer · Down: Voicemail" : "OK: Voicemail");
            ViewFactory.setVisibleOrGone(keys, !ViewFactory.isNonTouchDevice(this) || choices.isEmpty());
            if ( !Objects.equals( mode, "pk" + choices ) ) { mode = "pk" + choices; focusFirst( answer.getVisibility() == View.VISIBLE ? answer : decline ); }
            return; }
        ViewFactory.setVisibleOrGone(hint, false); ViewFactory.setVisibleOrGone(keys, !ViewFactory.isNonTouchDevice(this));
        if ( k.equals( "ringing" ) ) {
            state.setText("Incoming Call"); name.setText(pk ? "" : who2 != null ? who2 : "Unknown Number"); ViewFactory.setVisibleOrGone(name, pk);
            hint.setText(pk ? "Unlock to see who's calling\nAnswer on MorseHub phone" : "Answer on MorseHub phone");
            decline.setText(me.equals( "decline" ) ? "Sending to Voicemail" : "Voicemail");
            keys.setText("OK: Voicemail"); List<Contact> contacts2 = (List<Contact>) ks.actions;
            List<String> choices = new ArrayList<>( CollectionsKt.collectionSizeOrDefault( contacts2, 10 ) ); for ( var c : contacts2 ) choices.add( c.name );
            answer.setVisibility( View.GONE );
            decline.setVisibility( choices.contains( "decline" ) ? View.VISIBLE : View.GONE );
            hangUp.setVisibility( View.GONE );
            if ( !Objects.equals( mode, "ringing" ) ) { mode = "ringing"; focusFirst( decline ); } }
        else {
        state.setText("On Call"); name.setText(who2 != null ? who2 : ""); ViewFactory.setVisibleOrGone(name, who2 == null); hint.setText("Call is on MorseHub phone");
            hangUp.setText(me.equals( "end" ) ? "Hanging Up" : "Hang Up");
            keys.setText("OK: Hang Up");
            boolean noEnd = true; for ( var c : contacts ) if ( Objects.equals( c.name, "end" ) ) { noEnd = false; break; }
            ViewFactory.setVisibleOrGone(answer, true); ViewFactory.setVisibleOrGone(decline, true); ViewFactory.setVisibleOrGone(hangUp, noEnd);
            if ( !Objects.equals( mode, "active" ) ) { mode = "active"; focusFirst( hangUp ); } }
    }
}
