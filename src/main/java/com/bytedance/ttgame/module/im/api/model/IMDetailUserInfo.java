/*
 * Immutable user profile. The constructor sets the four strings once, and each getter returns its
 * field unchanged, so a listener that receives one cannot alter it. IIMService.getUserInfo hands
 * such an object to its listener.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMDetailUserInfo {
    private final String nick_name;
    private final String portrait;
    private final String basic_ext_info;
    private final String detail_ext_info;

    public IMDetailUserInfo(String nick_name, String portrait, String basic_ext_info, String detail_ext_info) {
        this.nick_name = nick_name;
        this.portrait = portrait;
        this.basic_ext_info = basic_ext_info;
        this.detail_ext_info = detail_ext_info;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getBasic_ext_info() {
        return basic_ext_info;
    }

    public String getDetail_ext_info() {
        return detail_ext_info;
    }
}
