package javazoom.jl.decoder;

import java.io.ByteArrayInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Mp2DecoderCore {
    /**
     * Number of null-returning decode calls in a row that skip allows before it throws; any
     * successful decode sets the count back to zero.
     */
    public static final int MAX_CONSECUTIVE_SKIPS = 8;
    public static final int MAX_FRAMES = 16;
    /**
     * The largest Layer II frame: 384 kbps at 32000 Hz gives 384*144000/32000 = 1728 bytes, plus
     * one padding byte.
     */
    public static final int MAX_FRAME_BYTES = 1729;
    public static final int MAX_INPUT_BYTES = 32768;
    /**
     * Sixteen stereo Layer II frames: 16 * 1152 samples * 2 channels * 2 bytes.
     */
    public static final int MAX_PCM_BYTES = 73728;
    private static final int[] RATES = new int[]{44100, 48000, 32000};
    private static final int[] L1_BITRATES = new int[]{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448};
    private static final int[] L2_BITRATES = new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384};
    /**
     * Format of the last input that decoded fully; zero until then. reset() does not clear it, so
     * a later input in another format still throws.
     */
    private int sampleRate;
    private int channelCount;
    private int consecutiveSkips;
    private Mp2FrameDecoder decoder = new Mp2FrameDecoder();

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void reset() {
        // A new frame decoder drops the format the old one fixed on its first frame.
        decoder = new Mp2FrameDecoder();
        consecutiveSkips = 0;
    }

    public ByteBuffer decode(byte[] input, ByteBuffer output) throws DecodeException {
        if (input.length > MAX_INPUT_BYTES) {
            throw new DecodeException("MP2 input exceeds 32768 bytes");
        }
        int offset = 0;
        int frames = 0;
        int requiredPcmBytes = 0;
        int frameSampleRate = 0;
        int frameChannels = 0;
        while (offset < input.length) {
            frames++;
            if (frames > MAX_FRAMES) {
                throw new DecodeException("MP2 sample exceeds 16 frames");
            }
            if (input.length - offset < 4) {
                return skip("Truncated MP2 header", null);
            }
            // Big-endian 32-bit header. The mask 0xFFE00000 is the 11-bit frame sync. Version
            // value 1, layer field 0 (which becomes 4 here), bitrate indexes 0 and 15 and rate
            // index 3 are all rejected.
            int header = ((255 & input[offset]) << 24) | ((255 & input[offset + 1]) << 16) | ((255 & input[offset + 2]) << 8) | (255 & input[offset + 3]);
            int versionBits = (header >>> 19) & 3;
            // The layer field values 3, 2 and 1 map to Layer I, II and III.
            int layer = 4 - ((header >>> 17) & 3);
            int bitrateIndex = (header >>> 12) & 15;
            int sampleRateIndex = (header >>> 10) & 3;
            if ((0xFFE00000 & header) != 0xFFE00000 || versionBits == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
                return skip("Invalid MP2 header", null);
            }
            if (versionBits != 3) {
                throw new DecodeException("MPEG-2/2.5 Layer I/II is unsupported by JLayer 1.0.1");
            }
            if (layer != 1 && layer != 2) {
                throw new DecodeException("Expected MPEG Layer I/II, received Layer " + layer);
            }
            int frequency = RATES[sampleRateIndex];
            // Channel mode 3 is single channel; every other mode decodes to two channels.
            int channels = ((header >>> 6) & 3) == 3 ? 1 : 2;
            // Compares against both the format kept from the last successful call and the previous
            // frame of this input, so a change between calls and a change inside one input both
            // throw.
            if ((sampleRate != 0 && (sampleRate != frequency || channelCount != channels))
                    || (frameSampleRate != 0 && (frameSampleRate != frequency || frameChannels != channels))) {
                throw new DecodeException("MP2 PCM format changed; recreate renderer: "
                        + (sampleRate != 0 ? sampleRate : frameSampleRate) + " Hz/"
                        + (sampleRate != 0 ? channelCount : frameChannels) + " ch -> "
                        + frequency + " Hz/" + channels + " ch");
            }
            int padding = (header >>> 9) & 1;
            int frameBytes = layer == 1
                    ? ((L1_BITRATES[bitrateIndex] * 12000) / frequency + padding) * 4
                    : (L2_BITRATES[bitrateIndex] * 144000) / frequency + padding;
            if (frameBytes < 4 || frameBytes > MAX_FRAME_BYTES) {
                throw new DecodeException("MP2 frame exceeds 1729 bytes");
            }
            if (frameBytes > input.length - offset) {
                return skip("Truncated MP2 frame", null);
            }
            int samplesPerChannel = layer == 1 ? 384 : 1152;
            requiredPcmBytes += samplesPerChannel * channels * 2;
            if (requiredPcmBytes > MAX_PCM_BYTES) {
                throw new DecodeException("MP2 PCM exceeds 73728 bytes");
            }
            offset += frameBytes;
            frameSampleRate = frequency;
            frameChannels = channels;
        }
        // Reached only when the input array is empty.
        if (frames == 0) {
            return skip("Empty MP2 sample", null);
        }
        ByteBuffer pcm = output;
        // A missing or too-small output buffer is replaced by a new direct buffer; otherwise the
        // caller's buffer is cleared and overwritten.
        if (pcm == null || pcm.capacity() < requiredPcmBytes) {
            pcm = ByteBuffer.allocateDirect(requiredPcmBytes);
        }
        ((Buffer) pcm).clear();
        pcm.order(ByteOrder.LITTLE_ENDIAN);
        // Second pass: the Bitstream reads again the frames the first loop already sized, so
        // exactly that many frames are decoded.
        Bitstream stream = new Bitstream(new ByteArrayInputStream(input));
        for (int frame = 0; frame < frames; frame++) {
            try {
                Header parsedHeader = stream.readFrame();
                if (parsedHeader == null) {
                    return skip("Missing validated MP2 frame", null);
                }
                SampleBuffer decoded = decoder.decodeFrame(parsedHeader, stream);
                int samples = parsedHeader.layer() == 1 ? 384 : 1152;
                int count = samples * frameChannels;
                // The frame decoder reuses one SampleBuffer, so its samples must be copied out
                // before the next decodeFrame call.
                if (decoded.getBufferLength() != count) {
                    return skip("Incorrect MP2 PCM sample count", null);
                }
                short[] decodedSamples = decoded.getBuffer();
                for (int index = 0; index < count; index++) {
                    pcm.putShort(decodedSamples[index]);
                }
                stream.closeFrame();
            } catch (BitstreamException | DecoderException corruptFrame) {
                return skip("Corrupt MP2 frame", corruptFrame);
            }
        }
        if (pcm.position() != requiredPcmBytes) {
            throw new DecodeException("Incorrect MP2 PCM byte count");
        }
        // Only an input that decodes fully updates the kept format and clears the skip count.
        sampleRate = frameSampleRate;
        channelCount = frameChannels;
        consecutiveSkips = 0;
        ((Buffer) pcm).flip();
        return pcm;
    }

    /**
     * Returns null so the caller drops this input, and replaces the frame decoder so the next
     * input starts with no state carried over. The eighth skip in a row throws instead, with the
     * reason and any cause.
     */
    private ByteBuffer skip(String reason, Exception cause) throws DecodeException {
        decoder = new Mp2FrameDecoder();
        consecutiveSkips++;
        if (consecutiveSkips >= MAX_CONSECUTIVE_SKIPS) {
            throw new DecodeException("MP2 stopped after " + consecutiveSkips + " consecutive decode skips: " + reason, cause);
        }
        return null;
    }

    public static final class DecodeException extends Exception {
        public DecodeException(String message) {
            super(message);
        }

        public DecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
