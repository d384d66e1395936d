package javazoom.jl.decoder;

public final class Mp2FrameDecoder {

    private LayerIDecoder l1decoder;
    private LayerIIDecoder l2decoder;
    private int outputFrequency;
    private int outputChannels;
    private SampleBuffer output;
    private SynthesisFilter filter1;
    private SynthesisFilter filter2;
    private boolean initialized = false;

    public int getOutputFrequency() {
        return outputFrequency;
    }

    public int getOutputChannels() {
        return outputChannels;
    }

    public SampleBuffer decodeFrame(Header header, Bitstream stream) throws DecoderException {
        if (header.version() != Header.MPEG1) {
            throw new DecoderException("MPEG-2/2.5 Layer I/II is unsupported by JLayer 1.0.1", null);
        }
        int channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        int frequency = header.frequency();

        // Once initialized the format cannot change; Mp2DecoderCore replaces the whole decoder
        // after a skip or reset.
        if (initialized && (channels != outputChannels || frequency != outputFrequency)) {
            throw new DecoderException("MP2 PCM format changed; recreate renderer", null);
        } else if (!initialized) {
            outputChannels = channels;
            outputFrequency = frequency;
            output = new SampleBuffer(frequency, channels);
            float[] scalefactors = Equalizer.PASS_THRU_EQ.getBandFactors();
            filter1 = new SynthesisFilter(0, 32700.0F, scalefactors);
            // A second filter exists only for stereo; for mono, null is passed to the layer
            // decoder.
            if (channels == 2) filter2 = new SynthesisFilter(1, 32700.0F, scalefactors);
            else filter2 = null;
            initialized = true;
        }

        // The same buffer is returned on every call, so its samples stay valid only until the next
        // decodeFrame.
        output.clear_buffer();
        switch (header.layer()) {
            case 1:
                if (l1decoder == null) l1decoder = new LayerIDecoder();
                l1decoder.create(stream, header, filter1, filter2, output, 0);
                l1decoder.decodeFrame();
                break;
            case 2:
                if (l2decoder == null) l2decoder = new LayerIIDecoder();
                l2decoder.create(stream, header, filter1, filter2, output, 0);
                l2decoder.decodeFrame();
                break;
            default:
                throw new DecoderException(DecoderErrors.UNSUPPORTED_LAYER, null);
        }

        output.write_buffer(1);
        return output;
    }
}
