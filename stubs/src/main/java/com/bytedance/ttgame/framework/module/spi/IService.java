// Stand-in for the game SDK framework's service marker interface, which the host program provides.
package com.bytedance.ttgame.framework.module.spi;

public interface IService {
}
