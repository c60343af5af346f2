package com.bytedance.ttgame.module.im.api.listener;

/**
 * The game's behavior hooks, kept by IIMService.setIMBehavior.
 */
public interface IMBehavior {
}
