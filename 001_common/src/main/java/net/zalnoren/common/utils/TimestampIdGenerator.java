package net.zalnoren.common.utils;

import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * <p>
 * 基于时间戳的id生成器<br>
 * 包括：当前时间戳及一个2位自增数（循环递增）
 * </p>
 * <p>
 * 生成规则为：<br>
 * 前缀 + 时间戳格式化（...） + 循环计数 + 后缀
 * </p>
 * <p>
 * Usage:<br>
 * TimestampIdGenerator idGen = new TimestampIdGenerator();<br>
 * String uid = idGen.getId();<br>
 * or<br>
 * TimestampIdGenerator idGen = new TimestampIdGenerator(String, String, String);<br>
 * String uid = idGen.getId();
 * </p>
 */
public class TimestampIdGenerator implements IdGenerator {

	private static final String EMPTY = "";

	/** 计数器 */
	protected static final LoopingCounter counter = new LoopingCounter(0, 0,
			99);

	/** 时间戳格式 */
	protected String format = decodeString("");
	protected String prefix;
	protected String suffix;

	/**
	 * 采用默认格式初始化时间戳
	 */
	public TimestampIdGenerator() {
	}

	/**
	 * 采用设定格式初始化时间戳
	 * 
	 * @param format 
	 * 时间戳格式
	 */
	public TimestampIdGenerator(String format) {
		if (StringUtils.isNotBlank(format)) {
			this.format = format;
		}
	}

	/**
	 * 采用设定格式初始化时间戳
	 * 
	 * @param prefix 
	 * 前缀
	 * @param suffix 
	 * 后缀
	 * @param format 
	 * 时间戳格式
	 */
	public TimestampIdGenerator(String prefix, String suffix, String format) {
		if (StringUtils.isNotBlank(prefix)) {
			this.prefix = prefix;
		}
		if (StringUtils.isNotBlank(suffix)) {
			this.suffix = suffix;
		}
		if (StringUtils.isNotBlank(format)) {
			this.format = format;
		}
	}

	/**
	 * <p>
	 * 获取id,包括：当前时间戳及一个2位自增数（循环递增）
	 * </p>
	 */
	public String getId() {
		StringBuffer buffer = new StringBuffer();
		String timestamp = DateFormatUtils.format(System.currentTimeMillis(),
				this.format);
		if (StringUtils.isNotBlank(this.prefix)) {
			buffer.insert(0, this.prefix);
		}
		buffer.append(timestamp);
		synchronized (counter) {
			buffer.append(StringUtils.leftPad(String.valueOf(counter
					.getCurrentCount()), String.valueOf(counter.getMaxCount())
					.length(), '0'));
			if (StringUtils.isNotBlank(this.suffix)) {
				buffer.append(this.suffix);
			}
			counter.increment();
		}
		return buffer.toString();
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/** XOR-decodes a string with a 5-value repeating key. */
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 96;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 48;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
