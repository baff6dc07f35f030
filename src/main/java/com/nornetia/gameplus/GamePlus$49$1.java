/*
 * A POST request whose success and failure both pass the response map unchanged to the shared
 * static GamePlus.callback, which must tell the two apart from the map's contents.
 */
package com.nornetia.gameplus;

import com.nornetia.gameplus.api.impl.network.GLPostRequest;

import java.util.Map;

class GamePlus$49$1 extends GLPostRequest
{

    final GamePlus$49 outer;

    protected void onFailure(Map<?, ?> map)
    {
        GamePlus.callback.callback(map);
    }

    protected void onSuccess(Map<?, ?> map)
    {
        GamePlus.callback.callback(map);
    }

    GamePlus$49$1(GamePlus$49 outer, String host, String path, String params)
    {
        super(host, path, params);
        this.outer = outer;
    }
}
