package ru.syvilor.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

import java.nio.ByteBuffer;

import javazoom.jl.decoder.Mp2DecoderCore;

public final class Mp2AudioRenderer extends DecoderAudioRenderer<Mp2AudioRenderer.Mp2Decoder> {
    public Mp2AudioRenderer(@Nullable Handler eventHandler,
                            @Nullable AudioRendererEventListener eventListener,
                            @NonNull AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return "Mp2AudioRenderer";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        String mime = format.sampleMimeType;
        if (!MimeTypes.AUDIO_MPEG_L2.equals(mime)
                && !MimeTypes.AUDIO_MPEG_L1.equals(mime)) return C.FORMAT_UNSUPPORTED_TYPE;
        if (format.sampleRate != Format.NO_VALUE
                && format.sampleRate != 32_000
                && format.sampleRate != 44_100
                && format.sampleRate != 48_000) return C.FORMAT_UNSUPPORTED_SUBTYPE;

        if (format.cryptoType != C.CRYPTO_TYPE_NONE) return C.FORMAT_UNSUPPORTED_DRM;
        int channels = format.channelCount != Format.NO_VALUE ? format.channelCount : 2;
        int rate = format.sampleRate != Format.NO_VALUE ? format.sampleRate : 48_000;
        return sinkSupportsFormat(Util.getPcmFormat(C.ENCODING_PCM_16BIT, channels, rate))
                ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
    }

    @Override
    protected Mp2Decoder createDecoder(Format format,
                                       @Nullable CryptoConfig cryptoConfig)
            throws Mp2DecoderException {
        return new Mp2Decoder(format);
    }

    @Override
    protected Format getOutputFormat(Mp2Decoder decoder) {
        return Util.getPcmFormat(C.ENCODING_PCM_16BIT,
                decoder.channelCount, decoder.sampleRate);
    }

    public static final class Mp2Decoder extends
            SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, Mp2DecoderException> {
        private final Mp2DecoderCore decoderCore;
        public volatile int channelCount;
        public volatile int sampleRate;

        public Mp2Decoder(Format format) {
            // Pools 16 input and 16 output buffers, and input buffers start at 8 192 bytes. The
            // initial channel count and rate use the same fallbacks as supportsFormatInternal, so
            // the format reported before the first frame matches what the sink check accepted.
            super(new DecoderInputBuffer[16], new SimpleDecoderOutputBuffer[16]);
            channelCount = format.channelCount != Format.NO_VALUE ? format.channelCount : 2;
            sampleRate = format.sampleRate != Format.NO_VALUE ? format.sampleRate : 48_000;
            decoderCore = new Mp2DecoderCore();
            setInitialInputBufferSize(8_192);
        }

        @Override
        public String getName() {
            return "Mp2JLayerDecoder";
        }

        @Override
        protected DecoderInputBuffer createInputBuffer() {
            return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        }

        @Override
        protected SimpleDecoderOutputBuffer createOutputBuffer() {
            // Each output buffer's release callback returns it to this decoder's pool.
            return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
        }

        @Override
        protected Mp2DecoderException createUnexpectedDecodeException(Throwable error) {
            return new Mp2DecoderException("Unexpected MP2 decode error", error);
        }

        @Override
        @Nullable
        protected Mp2DecoderException decode(DecoderInputBuffer input,
                                             SimpleDecoderOutputBuffer output,
                                             boolean reset) {
            // reset is set after a flush, so decoding resumes from a freshly reset core.
            if (reset) decoderCore.reset();
            ByteBuffer source = input.data;
            int inputSize = source == null ? 0 : source.remaining();
            // Oversized packets are returned as a decoder error rather than thrown.
            if (inputSize > Mp2DecoderCore.MAX_INPUT_BYTES) {
                return new Mp2DecoderException("MP2 input exceeds 32768 bytes");
            }
            // Copies the remaining input into a fresh array, which moves the input buffer's
            // position to its end.
            byte[] packet = new byte[inputSize];
            if (source != null) source.get(packet);
            try {
                ByteBuffer pcm = decoderCore.decode(packet, output.data);
                // A null result produces an empty output flagged shouldBeSkipped, so the renderer
                // drops it instead of queueing audio.
                if (pcm == null) {
                    output.init(input.timeUs, 0);
                    output.shouldBeSkipped = true;
                    return null;
                }
                // The core's buffer replaces output.data and carries the input timestamp, and the
                // format fields then follow what the core reports for this packet.
                output.data = pcm;
                output.timeUs = input.timeUs;
                sampleRate = decoderCore.getSampleRate();
                channelCount = decoderCore.getChannelCount();
                return null;
            } catch (Mp2DecoderCore.DecodeException error) {
                return new Mp2DecoderException(error.getMessage(), error);
            }
        }
    }

    public static final class Mp2DecoderException extends DecoderException {
        public Mp2DecoderException(String message) {
            super(message);
        }

        public Mp2DecoderException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
