/*
 * Bean of annotated fields that GameHelper fills and attaches to a game's launch intent as the
 * "params" extra.
 */
package com.dorsazo.player.server;

import ashy.earl.player.data.json.Bean;
import ashy.earl.player.data.json.Bean.Field;

public class Params extends Bean {
    @Field public long screenId;
    @Field public String screenKey;
    @Field public int rotation;
    @Field public String startImMessage;
    @Field public String launcherThumbUrl;
}
