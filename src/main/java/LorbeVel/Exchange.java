package LorbeVel;

/**
 * 封装 HTTP 交换请求的基类。
 */
public abstract class Exchange {

	/**
	 * 处理过程中发生的错误
	 */
	protected ODataException error;

	/**
	 * 缓冲区
	 */
	protected ResponseBuffer buffer = new ResponseBuffer();

	/**
	 * 准备发送请求
	 *
	 * @param requestExecutor 请求执行器
	 */
	protected abstract void prepareRequest(HttpRequestExecutor requestExecutor);

	/**
	 * 请求完成后
	 *
	 * @param requestExecutor 请求执行器
	 */
	protected abstract void completeRequest(HttpRequestExecutor requestExecutor);

	//region HTTP发送请求

	/**
	 * 发送 HTTP 请求
	 *
	 * @param requestExecutor 请求执行器
	 * @param method          请求方法
	 * @return 返回字符串对象
	 * @throws ODataException 异常
	 */
	public String sendRequest(HttpRequestExecutor requestExecutor, String method) throws ODataException {
		// A null charset makes readText use the buffer's own text rather than decoding it with a
		// named charset.
		return sendRequestWithCharset(requestExecutor, method, null);
	}

	/**
	 * 发送 HTTP 请求
	 *
	 * @param requestExecutor 请求执行器
	 * @param method          方法
	 * @param charset         读取响应文本所用的字符集编码
	 * @return 返回字符串对象
	 * @throws ODataException 异常
	 */
	public String sendRequestWithCharset(HttpRequestExecutor requestExecutor, String method, String charset) throws ODataException {
		//准备请求
		prepareRequest(requestExecutor);
		//发送请求
		requestExecutor.sendRequest(method);
		//请求成功后
		completeRequest(requestExecutor);
		//读取对象
		return readText(charset);
	}

	/**
	 * 发送 HTTP 请求
	 *
	 * @param requestExecutor 请求接口
	 * @param method          方法
	 * @return 返回字节数组
	 * @throws ODataException 异常
	 */
	public byte[] sendRequestForBytes(HttpRequestExecutor requestExecutor, String method) throws ODataException {
		//准备请求
		prepareRequest(requestExecutor);
		//发送请求
		requestExecutor.sendRequest(method);
		//请求成功后
		completeRequest(requestExecutor);
		//读取二进制
		return readBytes();
	}

	/**
	 * 以 POST 方式发送请求
	 *
	 * @param requestExecutor 请求接口
	 * @return 响应文本
	 * @throws ODataException 异常
	 */
	public String post(HttpRequestExecutor requestExecutor) throws ODataException {
		return sendRequestWithCharset(requestExecutor, "POST", null);
	}

	/**
	 * 以 GET 方式发送请求
	 *
	 * @param requestExecutor 请求接口
	 * @return 响应文本
	 * @throws ODataException 异常
	 */
	public String get(HttpRequestExecutor requestExecutor) throws ODataException {
		return sendRequestWithCharset(requestExecutor, "GET", null);
	}
	//endregion

	//region 读取文本

	/**
	 * 读取文本
	 *
	 * @return 返回文本
	 * @throws ODataException 异常
	 */
	public String readText() throws ODataException {
		return readText((String) null);
	}

	/**
	 * 读取文本
	 *
	 * @param charset 字符集编码
	 * @return 返回文本
	 * @throws ODataException 异常
	 */
	public String readText(String charset) throws ODataException {
		// An error raised while the body was being buffered goes back to the caller here, not from
		// the send call that received the bytes.
		if (error != null) {
			throw error;
		}
		// A null or empty charset leaves the buffer's charset as it is. Any other value is stored
		// on the buffer before decoding, so it stays in effect for later reads.
		if (StringUtils.isNullOrEmpty(charset)) {
			return buffer.getText();
		}
		buffer.setCharset(charset);
		return buffer.getDecodedText();
	}
	//endregion

	//region 读取字节
	/**
	 * 读取字节
	 *
	 * @return 返回字节数组
	 * @throws ODataException 异常
	 */
	public byte[] readBytes() throws ODataException {
		// Binary reads fail the same way as text reads once an append has failed.
		if (error != null) {
			throw error;
		}
		return buffer.getBytes();
	}
	//endregion

	//region 回调

	/**
	 * 状态消息回调函数
	 *
	 * @param statusCode
	 * @param description
	 */
	public void onConnected(int statusCode, String description) {
	}

	/**
	 * 警告消息回调函数
	 *
	 * @param event
	 * @param statusCode
	 * @param description
	 */
	public void onConnectionStatus(String event, int statusCode, String description) {
	}

	/**
	 * 错误消息回调函数
	 *
	 * @param statusCode
	 * @param description
	 */
	public void onDisconnected(int statusCode, String description) {
	}

	/**
	 * 回调函数
	 *
	 * @param direction
	 */
	public void onEndTransfer(int direction) {
	}

	/**
	 * 回调函数
	 *
	 * @param errorCode
	 * @param description
	 */
	public void onMessage(int errorCode, String description) {
	}

	/**
	 * 回调函数
	 *
	 * @param name
	 * @param value
	 */
	public void onHeader(String name, String value) {
	}

	/**
	 * 回调函数
	 *
	 * @param level
	 * @param message
	 * @param logType
	 */
	public void onError(int level, String message, String logType) {
	}

	/**
	 * 回调函数
	 *
	 * @param location
	 * @param accept
	 */
	public void onRedirect(String location, boolean[] accept) {
	}

	/**
	 * 回调函数
	 *
	 * @param name
	 * @param value
	 * @param expires
	 * @param domain
	 * @param path
	 * @param secure
	 */
	public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
	}

	/**
	 * 回调函数
	 *
	 * @param certEncoded
	 * @param subject
	 * @param issuer
	 * @param status
	 * @param accept
	 */
	public void write(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
	}

	/**
	 * 回调函数
	 *
	 * @param message
	 */
	public void onMessage(String message) {
	}

	/**
	 * 回调函数
	 *
	 * @param direction
	 */
	public void onStartTransfer(int direction) {
	}

	/**
	 * 回调函数
	 *
	 * @param httpVersion
	 * @param statusCode
	 * @param description
	 */
	public void onStatusLine(String httpVersion, int statusCode, String description) {
	}

	/**
	 * 接收字节的回调函数，事件为 1 且尚无错误时写入缓冲区
	 *
	 * @param event  事件类型
	 * @param bytes  字节数组
	 * @param offset 字节数组的偏移量
	 * @param count  使用字节数组的字节数
	 */
	public void onBytesReceived(int event, byte[] bytes, int offset, int count) {
		// Only event 1 carries body bytes, and other event codes are ignored. After the first
		// failed append, later chunks are skipped so the body is never partly extended past the
		// failure.
		if (event == 1) {
			if (error == null) {
				try {
					buffer.append(bytes, offset, count);
				} catch (ODataException e) {
					error = e;
				}
			}
		}
	}
	//endregion
}
