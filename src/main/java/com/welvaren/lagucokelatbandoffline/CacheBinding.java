/*
 * Binds to AudioCacheService as soon as it is built and keeps the same context and connection, so
 * unbind() releases exactly that binding.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A binding to AudioCacheService, made when it is created and released by unbind().
 */
final class CacheBinding
{
    private final Context context;
    private final ServiceConnection connection;

    CacheBinding(Context context, ServiceConnection connection)
    {
        this.context = context;
        this.connection = connection;
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        context.bindService(new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class),
                            connection, Context.BIND_AUTO_CREATE);
    }

    void unbind()
    {
        context.unbindService(connection);
    }
}
