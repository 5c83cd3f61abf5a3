/*
 * Application entry point. It stores itself in a static context, configures Fresco's process-wide
 * image pipeline, and installs the OkDownload singleton, all behind the Fresco initialization
 * check.
 */
package core.sdk.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.memory.BitmapPoolType;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.platform.PlatformDecoderOptions;
import com.liulishuo.okdownload.OkDownload;

public class MyApplication extends Application {

    /**
     * Holds the Application, which lives as long as the process, so the lint warning about keeping
     * a Context in a static field is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Both libraries keep one instance for the whole process.
        if (!Fresco.hasBeenInitialized()) {
            // Buffer memory chunks, the Java transcoder, a dummy bitmap pool, and native code
            // disabled with platform decoder options keep Fresco off its native libraries.
            ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .setPoolFactory(new PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build()));
            config.experiment().setNativeCodeDisabled(true)
                    .setPlatformDecoderOptions(new PlatformDecoderOptions(true, true));
            Fresco.initialize(this, config.build(), null, false);
            // The OkDownload singleton can be installed only once, so it sits under the same
            // first-initialization check as Fresco.
            OkDownload.setSingletonInstance(new OkDownload.Builder(this).build());
        }
    }
}
