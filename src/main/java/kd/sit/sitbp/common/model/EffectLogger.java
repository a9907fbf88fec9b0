/*
 * Performance log of one scene: start(step) notes when a step began, end(step) logs the step with
 * the milliseconds since its start, log(msg) writes a plain line; each line names the scene and tag.
 */
package kd.sit.sitbp.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;

public class EffectLogger {

    private final String scene;

    private final String tag;

    private final Log logger;

    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public EffectLogger(String scene, String tag, Log logger) {
        this.scene = scene;
        this.tag = tag;
        this.logger = logger;
    }

    public void start(String step) {
        startTimes.put(step, System.currentTimeMillis());
    }

    public void end(String step) {
        Long start = startTimes.remove(step);
        logger.info("[{}] {} {} use time:{}", scene, tag, step, start == null ? -1 : System.currentTimeMillis() - start);
    }

    public void log(String msg) {
        logger.info("[{}] {} {}", scene, tag, msg);
    }
}
