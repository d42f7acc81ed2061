/*
 * Holds the two socket channels of a relay, with sc1 treated as the server-side end, plus two
 * flags that the caller sets and reads. getPair maps a channel to its partner, and close shuts
 * both channels and clears them.
 */
package jcc.manager;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * 本类做为数据交换的socket channel 一端客户,一端服务器；完成请求->服务器主动打开客户端的 连接过程。
 * 
 */
public class SocketPair {

	int index;

	SocketChannel sc1;

	SocketChannel sc2;

	boolean skipflag = true;

	boolean firstpackage = true;

	SocketPair(int index) {
		this.index = index;
		skipflag = true;
	}

	void registerChannels(SocketChannel sc1, SocketChannel sc2) {
		this.sc1 = sc1;
		this.sc2 = sc2;
	}

	/**
	 * Any channel other than sc1, including one that is not in the pair, yields sc1.
	 */
	SocketChannel getPair(SocketChannel sc) {
		if (sc == sc1)
			return sc2;
		return sc1;
	}

	boolean isServerSC(SocketChannel sc) {
		if (sc == sc1)
			return true;
		return false;
	}

	void setFirstPackage(boolean first) {
		this.firstpackage = first;
	}

	/**
	 * The channel argument is not used; both ends share one flag.
	 */
	boolean isFirstPackage(SocketChannel sc) {
		return firstpackage;
	}

	void setSkipFlag(boolean skip) {
		this.skipflag = skip;
	}

	boolean getSkipFlag() {
		return skipflag;
	}

	/**
	 * If closing sc2 throws, sc1 is not closed and neither field is cleared.
	 */
	void close() {
		try {
			if (sc2 != null)
				sc2.close();
			if (sc1 != null)
				sc1.close();
			sc1 = null;
			sc2 = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
