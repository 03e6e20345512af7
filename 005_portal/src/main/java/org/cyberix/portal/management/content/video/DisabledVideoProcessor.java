package org.cyberix.portal.management.content.video;

/**
 * Video processing switched off: content is loaded without converting any video.
 */
public class DisabledVideoProcessor {
}
