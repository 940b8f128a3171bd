package LorbeVel;

/** 流量控制窗口 */
class FlowControlWindow {
    // ------------------------------------------------- Member Variables

    /**
     * 发送的字节数
     */
    protected long bytesSent;
    /**
     * Highest send offset the peer allows; it only grows.
     */
    protected long sendWindow;
    protected long blockedOffset;

    /**
     * 读取的字节数
     */
    protected long bytesRead;
    /**
     * Receive offset last advertised to the peer; it changes only in updateReceiveWindow.
     */
    protected long unusedOffset;
    protected long receiveWindow;

    /**
     * 大小和时间
     */
    protected long receiveWindowSize;
    protected long maxReceiveWindowSize;
    protected long lastUpdateTime;
    protected long lastUpdateOffset;

    /**
     * 连接
     */
    protected FlowConnection connection;

    protected RttEstimator rttEstimator;

    // ----------------------------------------------------- Constructors

    public FlowControlWindow(FlowConnection connection) {
        super();
        bytesSent = 0;
        sendWindow = 0;
        blockedOffset = 0;
        bytesRead = 0;
        unusedOffset = 0;
        receiveWindow = 0;
        receiveWindowSize = 0;
        maxReceiveWindowSize = 0;
        lastUpdateTime = 0;
        lastUpdateOffset = 0;
        this.connection = null;
        this.rttEstimator = null;
        this.connection = connection;
        // Requires a non-null connection; it is dereferenced here.
        this.rttEstimator = this.connection.getRttEstimator();
    }

    // ----------------------------------------------------- Public Methods
    /**
     * 发送窗口上次被阻塞的偏移量
     *
     * @return 获取偏移量
     */
    public long getBlockedOffset() {
        return blockedOffset;
    }

    /**
     * 是否应发送阻塞信号
     *
     * @return true-阻塞
     */
    public boolean shouldSendBlocked() {
        // 可用发送窗口为0且发送窗口与上次阻塞偏移量不同时，记录新的阻塞偏移量
        if (getAvailableSendWindow() == 0 && sendWindow != blockedOffset) {
            blockedOffset = sendWindow;
            return true;
        }
        return false;
    }

    /**
     * 获取可用的发送窗口
     *
     * @return 发送窗口的大小
     */
    public long getAvailableSendWindow() {
        // Returns 0 rather than a negative number when more was sent than the window allows.
        if (bytesSent <= sendWindow) {
            return sendWindow - bytesSent;
        } else {
            return 0;
        }
    }

    /**
     * 更新发送窗口（仅在新值更大时）
     *
     * @param newSendWindow 新的发送窗口
     */
    public void updateSendWindow(long newSendWindow) {
        // Smaller or equal values are ignored, so a stale or reordered update cannot shrink the
        // window.
        if (newSendWindow > this.sendWindow) {
            this.sendWindow = newSendWindow;
            logFlow("On update send window");
        }
    }

    /**
     * 记录已发送字节
     *
     * @param sentBytes 发送字节
     */
    public void onBytesSent(long sentBytes) {
        bytesSent += sentBytes;
    }

    /**
     * 记录已读字节
     *
     * @param readBytes 读取字节
     */
    public void onBytesRead(long readBytes) {
        // The first read starts the first tuning cycle at the current time and offset.
        if (bytesRead == 0) {
            // 第一个字节到达时开始自动调整的计时
            markWindowUpdate(System.currentTimeMillis());
        }
        bytesRead += readBytes;
    }

    /**
     * 更新接收窗口
     *
     * @return 新的接收窗口偏移量；无需更新时为0
     */
    public long updateReceiveWindow() {
        // Returns 0 when no update is due, so callers must treat 0 as "send nothing".
        if (!needsWindowUpdate()) {
            return 0;
        }

        // 自动调整
        autoTuneReceiveWindow();

        // Example: 800 bytes read and a window size of 1000 gives an advertised offset of 1800.
        receiveWindow = bytesRead + receiveWindowSize;

        return receiveWindow;
    }

    /**
     * 是否需要更新接收窗口
     *
     * @return 状态：true-需要更新；false-不需要更新
     */
    public boolean needsWindowUpdate() {
        // 剩余接收窗口不超过窗口大小的25%时需要更新
        return receiveWindow - bytesRead <= receiveWindowSize * 0.25;
    }

    /**
     * 滑动窗口自动调整算法
     */
    protected void autoTuneReceiveWindow() {
        // 在当前周期中，至少50％的窗口大小应该已被使用的情况下，才应触发自动调整
        long numBytesConsumedThisCycle = bytesRead - lastUpdateOffset;
        // Example: with a size of 1000, tuning proceeds only after more than 500 bytes were
        // consumed in this cycle. Otherwise the cycle is not restarted.
        if (numBytesConsumedThisCycle <= receiveWindowSize / 2) {
            return;
        }

        // 若消耗完整接收窗口所用时间小于往返时间估计的4倍，则扩大接收窗口
        int lastRTTEstimate = rttEstimator.getLastRtt();
        // Without an RTT sample, the window stays the same size and the cycle is not restarted.
        if (lastRTTEstimate == 0) {
            // 尚无往返时间估计，不调整窗口大小
            return;
        }
        float numRoundTripsForFullWindow
                = (float) numBytesConsumedThisCycle / receiveWindowSize;
        long currentTime = System.currentTimeMillis();
        // Example: 600 of 1000 bytes gives 0.6 windows. With a 50 ms RTT the limit is 120 ms, and
        // consuming faster than that doubles the size.
        if (currentTime - lastUpdateTime <
                4 * numRoundTripsForFullWindow * lastRTTEstimate) {
            // 现在将接收窗口大小加倍，但上限值为maxReceiveWindowSize。
            receiveWindowSize = Math.min(2 * receiveWindowSize,
                    maxReceiveWindowSize);
        }

        // 开始新的自动调整循环
        markWindowUpdate(currentTime);
    }

    /**
     * 记录本次窗口更新的时刻以及此时读取的流偏移
     * @param currentTime 当前时间
     */
    protected void markWindowUpdate(long currentTime) {
        lastUpdateTime = currentTime;
        lastUpdateOffset = bytesRead;
    }

    /**
     * 记录流量控制日志。
     *
     * @param mess 日志消息
     */
    public void logFlow(String mess) {
        if (this.connection.isDebugEnabled()) {
            this.connection.debug("[FLOW CONTROL] " + mess + ", " + toString());
        }
    }

    @Override
    public String toString() {
        return "BytesSent(" + bytesSent + "), " +
                "SendWindow(" + sendWindow + "), " +
                "BlockedOffset(" + blockedOffset + "), " +
                "BytesRead(" + bytesRead + "), " +
                "ReceiveWindow(" + receiveWindow + "), " +
                "ReceiveWindowSize(" + receiveWindowSize + ")";
    }
}
