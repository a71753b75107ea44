/*
 * Maps the table named Stream through Sugar ORM, with the same fields as the ObjectBox Stream
 * entity. The no-argument constructor lets the ORM create rows, and the other constructor sets
 * only name and uri.
 */
package com.dorsara.player;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name = "Stream")
public class StreamMigrator extends SugarRecord {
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

    public StreamMigrator() {
    }

    public StreamMigrator(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
}
