/*
 * Holds one saved stream as an ObjectBox entity: the URL and display name plus playback, SRT and
 * DRM settings, with id assigned by the store on the first put.
 */
package com.dorsara.player;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Stream {
    @Id
    public long id;
    public String name;
    public String uri;
    public int mode;
    public int offset;
    public int buffering;
    public int bitrate;
    public int type;
    public boolean steady_enabled;
    public boolean steady_unsupported;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
    public String streamid;
    public int srt_mode;
    public int drm_scheme;
    public String drm_license_uri;
}
