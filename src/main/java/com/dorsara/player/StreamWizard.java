/*
 * Runs the form for creating or editing one saved stream entry and shows only the settings that
 * apply to the URL's scheme (SRT, SLDP, HTTP or RTMP). Spinner listeners copy each chosen position
 * into a field through parallel arrays, and the URI text watcher calls showSupportedOptions
 * whenever the scheme may have changed. onCreate binds views, wires spinners, loads an existing
 * Stream when an "id" extra is passed, and only then attaches the watcher. onSaveClick validates
 * the form, writes it into the Stream, stores it in ObjectBox and returns its id to the caller
 * with RESULT_OK.
 */
package com.dorsara.player;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.SrtConfig;
import com.dorsara.player.entity.Stream;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class StreamWizard extends AppCompatActivity {
    private static final String TAG = "ConnectionWizard";

    /**
     * Parallel to mOffsetArray: label i stands for mOffsetArray[i] seconds, so "5 sec." at
     * position 2 yields 5, which is saved as 5000 ms.
     */
    private final String[] mOffsetLabels = {"None", "2 sec.", "5 sec.", "10 sec."};
    private final int[] mOffsetArray = {0, 2, 5, 10};

    /**
     * Parallel to mTypeArray: the spinner position picks the SettingsUtils type constant that is
     * saved.
     */
    private final String[] mTypeLabels = {"Auto", "HLS", "DASH", "Progressive media"};
    private final int[] mTypeArray = {SettingsUtils.TYPE_AUTO, SettingsUtils.TYPE_HLS, SettingsUtils.TYPE_DASH,
            SettingsUtils.TYPE_PROGRESSIVE_MEDIA};

    /**
     * Indexed by the position of the pbkeylen spinner, which is filled from
     * R.array.pbkeylen_entries, so its order has to match that resource's entries.
     */
    private final static int[] mPbkeylenArray = {16, 24, 32};

    /**
     * Holds 16 until the pbkeylen spinner reports a selection or an existing stream's value is
     * selected in onCreate.
     */
    private int mPbkeylen = 16;

    /**
     * Starts at 2000, the same value as the first entry of mLatencyArray, so an untouched spinner
     * and this default agree.
     */
    private int mLatency = 2000;

    private final int[] mLatencyArray = {2000, 1500, 1000, 500, 0};

    /**
     * Holds a SrtConfig mode constant; showSupportedOptions reads it to decide whether the
     * listener hint and the IP list are shown.
     */
    private int mSrtMode = 0;

    private final String[] mSrtModeLabels = {
            "Caller",
            "Listener",
            "Rendezvous"
    };

    private final int[] mSrtModeArray = {SrtConfig.CALLER, SrtConfig.LISTENER, SrtConfig.RENDEZVOUS};

    /**
     * Saved as its ordinal; an HTTP URL overrides it with AUDIO_VIDEO at save time.
     */
    private SldpPlayer.Mode mMode = SldpPlayer.Mode.AUDIO_VIDEO;

    /**
     * Indexed by the position of the mode spinner, which is filled from R.array.mode_entries.
     */
    private final static SldpPlayer.Mode[] mModeArray = {
            SldpPlayer.Mode.AUDIO_VIDEO,
            SldpPlayer.Mode.VIDEO_ONLY,
            SldpPlayer.Mode.AUDIO_ONLY,
    };

    /**
     * Indexed by the DRM spinner position; position 0 is NONE, which hides the license URL field.
     */
    private final static SldpPlayer.DrmType[] mDrmTypeArray = {
            SldpPlayer.DrmType.NONE,
            SldpPlayer.DrmType.WIDEVINE,
            SldpPlayer.DrmType.CLEARKEY,
            SldpPlayer.DrmType.PLAYREADY,
    };

    private SldpPlayer.DrmType mDrmType = SldpPlayer.DrmType.NONE;

    /**
     * Shared by spinners and, off TV, by the text fields: losing focus hides the soft keyboard.
     */
    View.OnFocusChangeListener mFosusListener = (final View v, final boolean hasFocus) -> {
        if (!hasFocus) {
            hideKeyboard(v);
        }
    };

    /**
     * Offset in seconds, converted to milliseconds only at save time.
     */
    private int mOffsetValue;
    private int mTypeValue;
    /**
     * Kept so showToast can cancel the previous toast and a new message replaces it at once
     * instead of queuing behind it.
     */
    private Toast mToast;

    /**
     * Null while a new entry is being created; set from ObjectBox in onCreate when an id is
     * passed, or built in onSaveClick.
     */
    private Stream mStream;
    private final AdapterView.OnItemSelectedListener mOffsetSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mOffsetValue = mOffsetArray[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Extends the nested OnItemSelectedListener, whose empty methods let this listener override
     * only onItemSelected.
     */
    private final AdapterView.OnItemSelectedListener mTypeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mTypeValue = mTypeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mSteadySelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            // Position 0 means steady is off (onSaveClick stores position != 0), so the warning
            // icon appears only when steady is turned on for a stream already flagged as
            // unsupported; for a new entry mStream is null and the icon stays hidden.
            boolean steady_unsupported = (position > 0) && (mStream != null) && mStream.getSteady_unsupported();
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // as the icon toggles.
            mUnsupportedIcon.setVisibility(steady_unsupported ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private final AdapterView.OnItemSelectedListener mPbkeylenSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mPbkeylen = mPbkeylenArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mLatencySelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mLatency = mLatencyArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mMode = mModeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mDrmTypeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mDrmType = mDrmTypeArray[position];
            // Position 0 is NONE; the URL row becomes INVISIBLE, not GONE, so its space stays
            // reserved while HTTP options are on screen.
            mDrmUrlWrapper.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    };

    private final AdapterView.OnItemSelectedListener mSrtModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
            mSrtMode = mSrtModeArray[position];
            // The hint and IP list depend on the mode, so visibility is recomputed; the literal
            // "srt" scheme is passed because this spinner's row is shown only for SRT URLs.
            showSupportedOptions("srt");
        }
    };

    private final TextWatcher mUriChangeListener = new TextWatcher () {
        @Override
        public void afterTextChanged(Editable s) {
            // Each edit reparses the trimmed text. A NullPointerException raised while parsing or
            // classifying the scheme is swallowed, so the visible options simply stay as they
            // were.
            try {
                final Uri uri = Uri.parse(s.toString().trim());
                showSupportedOptions(uri.getScheme());
            } catch (NullPointerException e) {
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Validates the form in order and returns early with a toast on the first problem; every early
     * return happens before the ObjectBox put, so a rejected form leaves the stored entry
     * unchanged.
     */
    public void onSaveClick(View view) {
        String name = mNameEdit.getText().toString();
        String uri = mUriEdit.getText().toString();
        if (uri.isEmpty()) {
            showToast(getString(R.string.no_url));
            return;
        }

        // A null uri in the result means parseUrl rejected the text, and result.error carries the
        // message to show.
        final SettingsUtils.UriResult result = SettingsUtils.parseUrl(this, uri);
        if (result.uri == null) {
            showToast(result.error);
            return;
        }

        // For non-SRT URLs the passphrase field is emptied, so text typed while the URL was SRT
        // does not stay in the form.
        if (!result.isSrt()) {
            mPassphraseEdit.setText("");
        }

        // An empty name falls back to the host parsed from the URL, then is read back from the
        // view so the saved name matches what is displayed.
        if (name.isEmpty()) {
            mNameEdit.setText(result.host);
            name = mNameEdit.getText().toString();
        }

        // When credentials were parsed out, the URL field is replaced with result.uri so it shows
        // the same string that is saved.
        if (result.username != null && result.password != null) {
            mUriEdit.setText(result.uri);
        }

        // A new Stream is created only when nothing was loaded; otherwise the loaded entity is
        // updated and put later overwrites it under the same id.
        if (mStream == null) {
            mStream = StreamHelper.newStream(name, result.uri);
        } else {
            mStream.setName(name);
            mStream.setUri(result.uri);
        }

        // Steady applies only to SLDP; for other schemes it is always stored as off.
        if (result.isSldp()) {
            mStream.setSteady_enabled(mSteadySpinner.getSelectedItemPosition() != 0);
        } else {
            mStream.setSteady_enabled(false);
        }

        // DRM applies only to HTTP: the scheme is stored as the enum ordinal and the license URL
        // is dropped when NONE is chosen. For other schemes both are reset to NONE and null.
        if (result.isHttp()) {
            final String drm_url = mDrmUriEdit.getText().toString();
            mStream.setDrm_scheme(mDrmType.ordinal());
            mStream.setDrm_license_uri((mDrmType == SldpPlayer.DrmType.NONE) ? null : drm_url);
        } else {
            mStream.setDrm_scheme(0); /* NONE */
            mStream.setDrm_license_uri(null);
        }

        // SRT-only settings; for other schemes these Stream fields are not touched here.
        if (result.isSrt()) {
            mStream.setSrt_mode(mSrtMode);

            final String passphrase = mPassphraseEdit.getText().toString();
            // An empty passphrase clears it; otherwise only 10 to 79 characters are accepted, so 9
            // or 80 characters abort the save with a toast.
            if (!passphrase.isEmpty()) {
                if (passphrase.length() < 10) {
                    showToast(getString(R.string.passphrase_too_short));
                    return;
                } else if (passphrase.length() > 79) {
                    showToast(getString(R.string.passphrase_too_long));
                    return;
                } else {
                    mStream.setPassphrase(passphrase);
                }
            } else {
                mStream.setPassphrase(null);
            }

            mStream.setPbkeylen(mPbkeylen);

            final String streamid = mStreamidEdit.getText().toString();
            if (!streamid.isEmpty()) {
                // An empty stream id clears it; anything over 512 characters aborts the save.
                if (streamid.length() > 512) {
                    showToast(getString(R.string.streamid_too_long));
                    return;
                } else {
                    mStream.setStreamid(streamid);
                }
            } else {
                mStream.setStreamid(null);
            }

            mStream.setLatency(mLatency);

            // Max bandwidth is stored only when the text is a positive integer; blank,
            // non-numeric, zero or negative input keeps whatever value the stream already had.
            try {
                int value = Integer.parseInt(mMaxbwEdit.getText().toString());
                if (value > 0) {
                    mStream.setMaxbw(value);
                }
            } catch (NumberFormatException e) {
            }
        }

        // The field is in kbps; blank or non-numeric input stores 0.
        try {
            mStream.setBitrate(Integer.parseInt(mBitrate.getText().toString()));
        } catch (NumberFormatException e) {
            mStream.setBitrate(0);
        }

        // Converts kbps to bps and seconds to ms: 2500 becomes 2500000 and an offset of 5 becomes
        // 5000. onCreate divides by 1000 when it reloads the bitrate.
        mStream.setBitrate(mStream.getBitrate() * 1000);
        mStream.setOffset(mOffsetValue * 1000);

        // Buffering in ms is clamped to 100..3000: 50 becomes 100, 5000 becomes 3000, and
        // unparsable text keeps 500.
        int buffering = 500; // default value
        try {
            buffering = Integer.parseInt(mBufferingEdit.getText().toString());
            if (buffering < 100) {
                buffering = 100;
            } else if (buffering > 3000) {
                buffering = 3000;
            }
        } catch (NumberFormatException e) {
        }

        mStream.setBuffering(buffering);
        mStream.setType(mTypeValue);
        // HTTP streams are always saved as AUDIO_VIDEO, matching the mode row being hidden for
        // HTTP in showSupportedOptions.
        mStream.setMode((result.isHttp() ? SldpPlayer.Mode.AUDIO_VIDEO : mMode).ordinal());
        // put inserts a new entity or overwrites the one with the same id; afterwards getId
        // returns the id sent back to the caller.
        ObjectBox.get().boxFor(Stream.class).put(mStream);

        // The caller receives the saved entry's id under "id", the same key onCreate reads when
        // editing.
        Bundle bundle = new Bundle();
        bundle.putLong("id", mStream.getId());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Two overloads build an adapter from a string-array resource or from an in-code label array,
     * then share setSpinner for the wiring.
     */
    private void setupSpinner(Spinner spinner, int arrayResource, AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                arrayResource,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setSpinner(spinner, adapter, listener);
    }

    private void setupSpinner(Spinner spinner, String[] labels, AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setSpinner(spinner, adapter, listener);
    }

    /**
     * Every spinner set up here gets its adapter, its selection listener and the keyboard-hiding
     * focus listener.
     */
    private void setSpinner(Spinner spinner, ArrayAdapter<CharSequence> adapter,
                            AdapterView.OnItemSelectedListener listener) {
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
        spinner.setOnFocusChangeListener(mFosusListener);
    }

    /**
     * View references filled by bindControls; mSrtModeHint and mIpList stay null on TV, which
     * showSupportedOptions and fillIpList check for.
     */
    TextView mNameEdit;
    TextView mUriEdit;
    Spinner mModeSpinner;

    Spinner mDrmTypeSpinner;
    TextView mDrmUriEdit;

    Spinner mOffsetSpinner;
    TextView mBufferingEdit;
    Spinner mSteadySpinner;
    Spinner mTypeSpinner;

    TextView mBitrate;
    TextView mPassphraseEdit;
    Spinner mPbkeylenSpinner;
    Spinner mLatencySpinner;
    TextView mMaxbwEdit;
    TextView mStreamidEdit;
    ImageView mUnsupportedIcon;
    Spinner mSrtModeSpinner;

    View mSrtModeWrapper;
    View mPassphraseWrapper;
    View mPbkeylenWrapper;
    View mLatencyWrapper;
    View mMaxbwWrapper;
    View mStreamidWrapper;
    View mHttpSourceTypeWrapper;
    View mSldpOffsetWrapper;
    View mSteadyWrapper;
    View mBitrateWrapper;
    View mModeWrapper;
    View mDrmUrlWrapper;
    View mDrmTypeWrapper;

    TextView mSrtModeHint;
    TextView mIpList;

    /**
     * Set in onCreate before bindControls, because it decides which views are bound and which text
     * fields get the focus listener.
     */
    boolean mRunOnTV;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        mRunOnTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        setContentView(R.layout.wizard);
        // bindControls must follow setContentView, and fillIpList must follow bindControls because
        // it needs mIpList.
        bindControls();
        fillIpList();

        mNameEdit.setSelected(true);
        if (!mRunOnTV) {
            mNameEdit.setOnFocusChangeListener(mFosusListener);
            mUriEdit.setOnFocusChangeListener(mFosusListener);
        }
        setupSpinner(mModeSpinner, R.array.mode_entries, mModeSelectListener);
        setupSpinner(mOffsetSpinner, mOffsetLabels, mOffsetSelectListener);
        setupSpinner(mTypeSpinner, mTypeLabels, mTypeSelectListener);
        setupSpinner(mDrmTypeSpinner, R.array.drm_entries, mDrmTypeSelectListener);

        // The steady spinner is not passed through setupSpinner, so only its listeners are
        // attached here.
        mSteadySpinner.setOnFocusChangeListener(mFosusListener);
        mSteadySpinner.setOnItemSelectedListener(mSteadySelectListener);
        // The toast is stored in mToast, so the next showToast cancels it.
        mUnsupportedIcon.setOnClickListener( (View v) -> {
            mToast = Toast.makeText(v.getContext(), R.string.steady_unsupported, Toast.LENGTH_LONG);
            mToast.show();
        });

        if (!mRunOnTV) {
            mPassphraseEdit.setOnFocusChangeListener(mFosusListener);
            mMaxbwEdit.setOnFocusChangeListener(mFosusListener);
            mStreamidEdit.setOnFocusChangeListener(mFosusListener);
        }
        setupSpinner(mSrtModeSpinner, mSrtModeLabels, mSrtModeSelectListener);
        setupSpinner(mPbkeylenSpinner, R.array.pbkeylen_entries, mPbkeylenSelectListener);
        setupSpinner(mLatencySpinner, R.array.latency_entries, mLatencySelectListener);

        // -1 means no id was passed and a new entry is being created.
        final long id = getIntent().getLongExtra("id", -1);
        mUnsupportedIcon.setVisibility(View.INVISIBLE);
        if (id != -1) {
            mStream = ObjectBox.get().boxFor(Stream.class).get(id);
            mNameEdit.setText(mStream.getName());
            mUriEdit.setText(mStream.getUri());
            // The stored mode ordinal and type value are used directly as spinner positions.
            mModeSpinner.setSelection(mStream.getMode());
            mTypeSpinner.setSelection(mStream.getType());
            mDrmTypeSpinner.setSelection(mStream.getDrm_scheme());
            if (mStream.getDrm_license_uri() != null) {
                mDrmUriEdit.setText(mStream.getDrm_license_uri());
            }

            // Searches for the offset entry whose seconds times 1000 equals the stored
            // milliseconds: 5000 matches 5 at index 2. With no match the spinner keeps its
            // default.
            int offset_index = 0;
            for (final int val : mOffsetArray) {
                if (mStream.getOffset() == (val * 1000)) {
                    mOffsetSpinner.setSelection(offset_index);
                    break;
                }
                ++offset_index;
            }

            mBufferingEdit.setText(Integer.toString(mStream.getBuffering()));
            if (mStream.getBitrate() > 0) {
                // Always show preferred bitrate in kbps
                mBitrate.setText(Integer.toString(mStream.getBitrate() / 1000));
            }
            // Steady maps to spinner position 1 when enabled, 0 when not, the reverse of the
            // position != 0 test in onSaveClick.
            mSteadySpinner.setSelection(mStream.getSteady_enabled() ? 1 : 0);
            // Unlike the listener, this shows the icon only when the stored stream has steady both
            // enabled and unsupported.
            if (mStream.getSteady_unsupported() && mStream.getSteady_enabled()) {
                mUnsupportedIcon.setVisibility(View.VISIBLE);
            }
            mSrtModeSpinner.setSelection(mStream.getSrt_mode());

            // Finds the position of the stored key length: 24 is found at index 1. An unlisted
            // value leaves the default selection.
            int pbkeylen_index = 0;
            for (final int val : mPbkeylenArray) {
                if (mStream.getPbkeylen() == val) {
                    mPbkeylenSpinner.setSelection(pbkeylen_index);
                    break;
                }
                ++pbkeylen_index;
            }

            // Same search for latency: a stored 500 selects index 3.
            int latency_index = 0;
            for (final int val : mLatencyArray) {
                if (mStream.getLatency() == val) {
                    mLatencySpinner.setSelection(latency_index);
                    break;
                }
                ++latency_index;
            }

            if (mStream.getPassphrase() != null) {
                mPassphraseEdit.setText(mStream.getPassphrase());
            }

            if (mStream.getMaxbw() > 0) {
                mMaxbwEdit.setText(Integer.toString(mStream.getMaxbw()));
            }

            if (mStream.getStreamid() != null) {
                mStreamidEdit.setText(mStream.getStreamid());
            }

            // Shows the sections for the stored URL's scheme, since the text watcher is not
            // attached yet.
            showSupportedOptions(Uri.parse(mStream.getUri()).getScheme());
        } else {
            // An empty scheme matches no protocol, so every protocol-specific row is hidden,
            // including mode and DRM.
            showSupportedOptions("");
        }

        // Added last, so the setText calls above do not trigger it while fields are being filled.
        mUriEdit.addTextChangedListener(mUriChangeListener);
    }

    /**
     * Enumerates non-loopback network interfaces on a background thread and posts the resulting
     * host list to the UI thread for display.
     */
    private void fillIpList() {
        // On TV the view is never bound, so there is nothing to fill.
        if (mIpList == null) {
            return;
        }

        Thread t = new Thread(() -> {
            try {
                Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
                final List<String> hosts = new ArrayList<>();

                for (NetworkInterface networkInterface : Collections.list(niEnum)){
                    if (!networkInterface.isLoopback()) {
                        for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                            Log.d(TAG, networkInterface.getDisplayName() + " : " + inetAddress.getHostAddress());
                            // Each address of a non-loopback interface adds one line, so one
                            // interface with IPv4 and IPv6 addresses contributes several entries.
                            hosts.add(inetAddress.getHostName());
                        }
                    }
                }

                // The collected list is handed to the UI thread, because views may only be changed
                // there.
                runOnUiThread( () -> {
                    StringBuilder sb = new StringBuilder();
                    for (final String host: hosts) {
                        sb.append(host);
                        sb.append("\n");
                    }

                    // Joining "a" and "b" gives "a\nb\n"; dropping the last character leaves
                    // "a\nb". An empty list stays empty.
                    if (sb.length() > 0) {
                        // Remove the last new line character
                        sb.setLength(sb.length() - 1);
                    }

                    // The joined list fills the placeholder in the ip_addresses string resource.
                    mIpList.setText(String.format(getString(R.string.ip_addresses), sb.toString()));
                });
            }  catch (SocketException e) {
                // Nothing to do
            }
        });
        t.start();
    }

    /**
     * Looks up every view from the wizard layout; only the SRT mode hint and IP list are skipped
     * on TV.
     */
    private void bindControls() {
        mNameEdit = findViewById(R.id.conn_name);
        mUriEdit = findViewById(R.id.conn_uri);
        mModeSpinner = findViewById(R.id.mode_spinner);

        mDrmTypeSpinner = findViewById(R.id.drm_type_spinner);
        mDrmUriEdit = findViewById(R.id.drm_uri);

        mOffsetSpinner = findViewById(R.id.sldp_offset_spinner);
        mBufferingEdit = findViewById(R.id.conn_buffering);
        mSteadySpinner = findViewById(R.id.steady_spinner);
        mTypeSpinner = findViewById(R.id.http_source_type_spinner);

        mBitrate = findViewById(R.id.preferred_bitrate);
        mPassphraseEdit = findViewById(R.id.conn_passphrase);
        mPbkeylenSpinner = findViewById(R.id.pbkeylen_spinner);
        mLatencySpinner = findViewById(R.id.latency_spinner);
        mMaxbwEdit = findViewById(R.id.conn_maxbw);
        mStreamidEdit = findViewById(R.id.conn_streamid);
        mUnsupportedIcon = findViewById(R.id.steadyUnsupportedIcon);
        mSrtModeWrapper = findViewById(R.id.srt_mode_wrapper);
        mSrtModeSpinner = findViewById(R.id.srt_mode_spinner);
        mPassphraseWrapper = findViewById(R.id.passphrase_wrapper);
        mPbkeylenWrapper = findViewById(R.id.pbkeylen);
        mLatencyWrapper = findViewById(R.id.latency);
        mMaxbwWrapper = findViewById(R.id.maxbw_wrapper);
        mStreamidWrapper = findViewById(R.id.streamid_wrapper);
        mHttpSourceTypeWrapper = findViewById(R.id.http_source_type);
        mSldpOffsetWrapper = findViewById(R.id.sldp_offset);
        mSteadyWrapper = findViewById(R.id.steady);
        mBitrateWrapper = findViewById(R.id.bitrate);
        mModeWrapper = findViewById(R.id.mode_wrapper);
        mDrmTypeWrapper = findViewById(R.id.drm_type_wrapper);
        mDrmUrlWrapper = findViewById(R.id.drm_url_wrapper);

        // On TV these stay null, and showSupportedOptions and fillIpList both return early on
        // that.
        if (!mRunOnTV) {
            mSrtModeHint = findViewById(R.id.srt_mode_hint);
            mIpList = findViewById(R.id.ip_list);
        }

        View saveButton = findViewById(R.id.save_button);
        // The save button is wired here in code to onSaveClick.
        saveButton.setOnClickListener(this::onSaveClick);
    }

    /**
     * Hides the soft keyboard using the window token of the view that lost focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Classifies the scheme once, then sets each row's visibility from those flags; SRT, HTTP and
     * SLDP each own a group of rows.
     */
    private void showSupportedOptions(String scheme) {
        final boolean isSRT = SettingsUtils.UriResult.isSrt(scheme);
        final boolean isSldp = SettingsUtils.UriResult.isSldp(scheme);
        final boolean isHttp = SettingsUtils.UriResult.isHttp(scheme);
        final boolean isRtmp = SettingsUtils.UriResult.isRtmp(scheme);

        mSrtModeWrapper.setVisibility(isSRT ? View.VISIBLE : View.GONE);

        mPassphraseWrapper.setVisibility(isSRT ? View.VISIBLE : View.GONE);
        mPbkeylenWrapper.setVisibility(isSRT ? View.VISIBLE : View.GONE);
        mLatencyWrapper.setVisibility(isSRT ? View.VISIBLE : View.GONE);
        mMaxbwWrapper.setVisibility(isSRT ? View.VISIBLE : View.GONE);
        mStreamidWrapper.setVisibility(isSRT ? View.VISIBLE : View.GONE);
        mHttpSourceTypeWrapper.setVisibility(isHttp ? View.VISIBLE : View.GONE);
        mBitrateWrapper.setVisibility(isSldp ? View.VISIBLE : View.GONE);
        mSldpOffsetWrapper.setVisibility(isSldp ? View.VISIBLE : View.GONE);
        mSteadyWrapper.setVisibility(isSldp ? View.VISIBLE : View.GONE);

        // Mode applies to RTMP, SRT and SLDP; it is hidden for HTTP, which onSaveClick always
        // saves as AUDIO_VIDEO.
        mModeWrapper.setVisibility((isRtmp || isSRT || isSldp) ? View.VISIBLE : View.GONE);
        mDrmTypeWrapper.setVisibility( isHttp ? View.VISIBLE : View.GONE);
        // GONE for non-HTTP, INVISIBLE for HTTP with NONE selected, and VISIBLE otherwise,
        // matching the DRM listener's rule.
        mDrmUrlWrapper.setVisibility( !isHttp ? View.GONE : mDrmType == SldpPlayer.DrmType.NONE ? View.INVISIBLE : View.VISIBLE);


        // The following labels are not available on TV devices
        if (mSrtModeHint == null || mIpList == null) {
            // On TV the hint and IP list were never bound, so only the rows above are updated.
            return;
        }

        if (isSRT) {
            // Caller shows neither label, Listener shows the hint and the local addresses, and
            // Rendezvous shows the addresses only; any other value hides both.
            switch (mSrtMode) {
                case SrtConfig.CALLER:
                    mSrtModeHint.setVisibility(View.GONE);
                    mIpList.setVisibility(View.GONE);
                    break;

                case SrtConfig.LISTENER:
                    mSrtModeHint.setVisibility(View.VISIBLE);
                    mIpList.setVisibility(View.VISIBLE);
                    break;

                case SrtConfig.RENDEZVOUS:
                    mSrtModeHint.setVisibility(View.GONE);
                    mIpList.setVisibility(View.VISIBLE);
                    break;

                default:
                    mSrtModeHint.setVisibility(View.GONE);
                    mIpList.setVisibility(View.GONE);
                    break;
            }
        } else {
            mSrtModeHint.setVisibility(View.GONE);
            mIpList.setVisibility(View.GONE);
        }
    }

    /**
     * Empty default implementations let the anonymous listeners above override only
     * onItemSelected.
     */
    static class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
