package com.brivalor.util;

/**
 * toString returns the MIME string, so constants can be passed where a type string is expected.
 * AUDIO, IMAGE and VIDEO are wildcards that match any subtype.
 */
public enum MimeType
{
    AUDIO{public String toString(){return "audio/*";}},
    AUDIO_AAC{public String toString(){return "audio/aac";}},
    AUDIO_MPEG{public String toString(){return "audio/mpeg";}},
	IMAGE{public String toString(){return "image/*";}},
	IMAGE_GIF{public String toString(){return "image/gif";}},
	IMAGE_JPEG{public String toString(){return "image/jpeg";}},
    IMAGE_PNG{public String toString(){return "image/png";}},
    VIDEO{public String toString(){return "video/*";}},
    VIDEO_FLV{public String toString(){return "video/x-flv";}},
    VIDEO_MP4{public String toString(){return "video/mp4";}}
}
