/*
 * Holds the settings of an AoCacheable cache as an attribute map, inherited from
 * AnnotationAttributes, together with an AoCacheable annotation built from those attributes. Each
 * typed getter reads through that annotation, and each setter writes one map entry and returns
 * this, so calls can be chained. Configs come from an annotation, another attribute set or a plain
 * Map, and parseConfig turns a text such as "{debugOutputDetail:true}" into a map of typed values.
 * Its isValidField and parseValue steps use reflection on this class's public no-argument methods
 * to check each key and to pick how its value is parsed.
 */
package com.gitee.selrelor.aocache.config;

import com.gitee.selrelor.aocache.AnnotationAttributes;
import com.gitee.selrelor.aocache.AocacheLogger;
import com.gitee.selrelor.aocache.AocacheRemovalListener;
import com.gitee.selrelor.aocache.SafeStrategy;
import com.gitee.selrelor.aocache.annotations.AoCacheable;
import com.google.common.base.Splitter;
import com.google.common.cache.RemovalListener;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * 通过它设置注解{@link AoCacheable}的属性，继承于{@link AnnotationAttributes}。<br>
 * 可以在{@link AoCacheable}中注解的属性，都可以在这里设置。<br>
 */
public class CacheConfig extends AnnotationAttributes implements FieldConstant{
	private static final long serialVersionUID = -3704191369253862478L;
	private static final Splitter COMMA_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
	private static final Splitter COLON_SPLITTER = Splitter.on(':').trimResults().limit(2);
	/**
	 * Shared default built with the no-argument constructor and then marked not mutable through
	 * immutable().
	 */
	public static final CacheConfig DEFAULT_CONFIG = new CacheConfig().immutable();
	/**
	 * Annotation from synthesize() at construction, which all typed getters read; the setters only
	 * put map entries and never replace it.
	 */
	private final AoCacheable annot;
	/**
	 * 构造函数，不含做任何设置，默认为可修改
	 */
	public CacheConfig() {
		super(AoCacheable.class);
		annot = synthesize();
	}
	/**
	 * 使用{@code annot}构造，将{@code annot}注解中的所有字段设置到{@link CacheConfig}中，默认为可修改
	 * 
	 * @param annot 注解
	 */
	public CacheConfig(AoCacheable annot) {
        // The parent constructor copies the annotation's attributes first, so the put below
        // overrides whatever weakKeys the annotation carried.
        super(annot);
        // weakKeys 必须为false
        put("weakKeys", Boolean.FALSE);
        // Synthesized after the weakKeys override, so weakKeys() on this config answers from
        // attributes that already hold false.
        this.annot = synthesize();
    }
	/**
	 * 使用{@code other}构造，将{@code other}包含的有效的属性设置到{@link CacheConfig}中，是否可修改与{@code other}相同
	 * 
	 * @param other 另外一个{@link AnnotationAttributes}
	 */
	public CacheConfig(AnnotationAttributes other) {
		this(other,other.isMutable());
	}
	/**
	 * 使用{@code other}构造，将{@code other}包含的有效的属性设置到{@link CacheConfig}中
	 * @param other 另外一个{@link AnnotationAttributes}
	 * @param mutable 是否可修改
	 */
	public CacheConfig(AnnotationAttributes other,boolean mutable) {
		super(other,mutable);
		// A CacheConfig source hands over its own annotation object, so both configs read the same
		// instance; any other source gets a fresh annotation synthesized from the copied
		// attributes.
		if(other instanceof CacheConfig){
			annot = ((CacheConfig)other).annot;
		}else{
			annot = synthesize(AoCacheable.class);
		}
	}
	public boolean debugOutput() {
		return annot.debugOutput();
	}
	public CacheConfig debugOutput(boolean debugOutput) {
		put("debugOutput", debugOutput);
		return this;
	}
	public boolean debugOutputDetail() {
		return annot.debugOutputDetail();
	}
	public CacheConfig debugOutputDetail(boolean debugOutputDetail) {
		put("debugOutputDetail", debugOutputDetail);
		return this;
	}
	public boolean outputAroundCost() {
		return annot.outputAroundCost();
	}
	public CacheConfig outputAroundCost(boolean outputAroundCost) {
		put("outputAroundCost", outputAroundCost);
		return this;
	}
	public boolean weakKeys() {
		return annot.weakKeys();
	}
	public CacheConfig weakKeys(boolean weakKeys) {
		put("weakKeys", weakKeys);
		return this;
	}
	public boolean weakValues() {
		return annot.weakValues();
	}
	public CacheConfig weakValues(boolean weakValues) {
		put("weakValues", weakValues);
		return this;
	}
	public boolean softValues() {
		return annot.softValues();
	}
	public CacheConfig softValues(boolean softValues) {
		put("softValues", softValues);
		return this;
	}
	public int initialCapacity() {
		return annot.initialCapacity();
	}
	public CacheConfig initialCapacity(int initialCapacity) {
		put("initialCapacity", initialCapacity);
		return this;
	}
	public int concurrencyLevel() {
		return annot.concurrencyLevel();
	}
	public CacheConfig concurrencyLevel(int concurrencyLevel) {
		put("concurrencyLevel", concurrencyLevel);
		return this;
	}
	public long maximumSize() {
		return annot.maximumSize();
	}
	public CacheConfig maximumSize(long maximumSize) {
		put("maximumSize", maximumSize);
		return this;
	}
	public long maximumWeight(){
		return annot.maximumWeight();
	}
	public CacheConfig maximumWeight(long maximumWeight) {
		put("maximumWeight", maximumWeight);
		return this;
	}
	public long expireAfterWrite() {
		return annot.expireAfterWrite();
	}
	/**
	 * A null timeUnit leaves any unit already stored untouched, so only the amount changes; the
	 * two other expire and refresh setters below follow the same rule.
	 */
	public CacheConfig expireAfterWrite(long expireAfterWrite, TimeUnit timeUnit) {
		put("expireAfterWrite", expireAfterWrite);
		if(timeUnit!=null){
			put("expireAfterWriteTimeUnit", timeUnit);
		}
		return this;
	}
	public TimeUnit expireAfterWriteTimeUnit() {
		return annot.expireAfterWriteTimeUnit();
	}
	public long expireAfterAccess() {
		return annot.expireAfterAccess();
	}
	public CacheConfig expireAfterAccess(long expireAfterAccess, TimeUnit timeUnit) {
		put("expireAfterAccess", expireAfterAccess);
		if(timeUnit!=null){
			put("expireAfterAccessTimeUnit", timeUnit);
		}
		return this;
	}
	public TimeUnit expireAfterAccessTimeUnit() {
		return annot.expireAfterAccessTimeUnit();
	}
	public long refreshAfterWrite() {
		return annot.refreshAfterWrite();
	}
	public CacheConfig refreshAfterWrite(long refreshAfterWrite, TimeUnit timeUnit) {
		put("refreshAfterWrite", refreshAfterWrite);
		if(timeUnit!=null){
			put("refreshAfterWriteTimeUnit", timeUnit);
		}
		return this;
	}
	public TimeUnit refreshAfterWriteTimeUnit() {
		return annot.refreshAfterWriteTimeUnit();
	}
	/**
	 * Reads the raw map entry rather than the annotation and casts it unchecked to the caller's
	 * key and value types; the result is null if no listener entry is stored.
	 */
	@SuppressWarnings("unchecked")
	public <K,V> RemovalListener<K,V> removalListener() {
		return (RemovalListener<K,V>)get("removalListener");
	}
	public CacheConfig removalListener(AocacheRemovalListener<?, ?> listener) {
		// A null listener is ignored and the existing entry is kept; otherwise the map stores the
		// wrapped form, not the listener itself.
		if(listener!=null){
			put("removalListener", RemovalListenerWrapper.wrap(listener));
		}
		return this;
	}
	/**
	 * The class is handed to RemovalListenerWrapper.wrap, which is where the declared
	 * InstantiationException comes from, and the result goes through a removalListener overload.
	 */
	public CacheConfig removalListener(Class<? extends AocacheRemovalListener<?, ?>> listenerClass) throws InstantiationException {
		this.removalListener(RemovalListenerWrapper.wrap(listenerClass));
		return this;
	}
	public boolean copyArgs() {
		return annot.copyArgs();
	}
	/**
	 * Writes the "copyArgs" key, which copyArgs() reads back.
	 */
	public CacheConfig argsSafeStrategy(boolean copyArgs) {
		put("copyArgs", copyArgs);
		return this;
	}
	public SafeStrategy returnSafeStrategy() {
		return annot.returnSafeStrategy();
	}
	public CacheConfig returnSafeStrategy(SafeStrategy returnSafeStrategy) {
		put("returnSafeStrategy", returnSafeStrategy);
		return this;
	}
	@Override
	public CacheConfig immutable(){
		mutable = false;
		return this;
	}
	public CacheConfig rebuild() {
		// The new config starts from an annotation synthesized from this one, which also forces
		// weakKeys to false. putAll then overlays every entry of this map, so the stored weakKeys
		// value wins, and mutability is copied last.
		CacheConfig config = new CacheConfig(this.synthesize(AoCacheable.class));
		config.putAll(this);
		config.mutable = mutable;
		return config;
	}

	@Override
	public CacheConfig clone() {
		// Goes through the AnnotationAttributes constructor, so the copy keeps this config's
		// mutability and shares its annotation object.
		return new CacheConfig(this);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Adds the annotation to the parent's hash so that it stays in line with equals, which
		// compares both.
		result = prime * result + Objects.hash(annot);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CacheConfig other = (CacheConfig) obj;
		return Objects.equals(annot, other.annot);
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CacheConfig [annot=").append(annot).append(", toString()=").append(super.toString())
				.append("]");
		return builder.toString();
	}
	/**
	 * 将Map类型的配置对象转为{@link CacheConfig}
	 * @param object 配置对象
	 * @return 结果，{@code object}不是Map时返回{@code null}
	 */
	public static CacheConfig of(Object object){
		// Non-Map input, including null, gives null. Keys are not checked here, so every entry of
		// the map is copied into a new mutable config.
		if(!(object instanceof Map)){
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String,Object> map = (Map<String, Object>) object;
		CacheConfig config = new CacheConfig();
		config.putAll(map);
		return config;
	}
	/**
     * parse the Aocache config string like "{debugOutputDetail:true}"
     * 
     * @param joinpoint the joinpoint method string
     * @param configstr the config string
     * @return Aocache config Map or Boolean or null
     */
    public static Object parseConfig(String joinpoint, String configstr){
    	if(configstr==null){
    		return null;
    	}
    	configstr = configstr.trim();
    	// A missing, blank or "true" text (any case) gives null; only "false" gives Boolean.FALSE.
    	if(configstr.isEmpty() || "true".equalsIgnoreCase(configstr)){
    		return null;
    	}else if("false".equalsIgnoreCase(configstr)){
    		return Boolean.FALSE;
    	}
    	if(configstr.startsWith("{") && configstr.endsWith("}")){
    		// buildKeepingLast lets a repeated key keep its last value instead of failing;
    		// "{maximumSize:1, maximumSize:5}" yields maximumSize=5L.
    		ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    		String content = configstr.substring(1,configstr.length()-1).trim();
    		if(!content.isEmpty()){
    			Iterable<String> pairs = COMMA_SPLITTER.split(content);
    			for(String pair:pairs){
    				// The limit of 2 splits only at the first colon, so "a:b:c" becomes key "a"
    				// and value "b:c". "key:" gives an empty value, while a pair with no colon
    				// gives one element and falls to the warning branch.
    				List<String> keyValue = COLON_SPLITTER.splitToList(pair);
    				if(keyValue.size()==2){
    					String key = keyValue.get(0);
    					String value = keyValue.get(1);
    					
    					// 校验键是否存在于 CacheConfig 中
    					if (!isValidField(key)) {
    						AocacheLogger.DEFAULT.log("WARNING: IGNORED the key '{}:{}' for {}, that not a valid field of CacheConfig", key, value, joinpoint);
    						continue;
    					}
    					
    					try {
    						builder.put(key, parseValue(key, value));
						} catch (RuntimeException e) {
							AocacheLogger.DEFAULT.log("WARNING: IGNORED {} for {}", e.getMessage(), joinpoint);
						}
    				}else{
    					AocacheLogger.DEFAULT.log("WARNING: IGNORED the pair {} for {}, that is not in the format key:value", pair, joinpoint);
    				}
    			}
    		}
    		return builder.buildKeepingLast();
    	}else{
    		// Text not wrapped in braces is only logged, and the method then returns null, the
    		// same result as "true".
    		AocacheLogger.DEFAULT.log("WARNING: The config string '{}' for {} is not enclosed in braces { }", configstr, joinpoint);
    	}
    	return null;
    }
    
    // 校验字段是否有效
    private static boolean isValidField(String fieldName) {
    	// A key counts as valid when CacheConfig has a public no-argument method of that name,
    	// inherited ones included.
    	try {
    		CacheConfig.class.getMethod(fieldName);
    		return true;
    	} catch (NoSuchMethodException | SecurityException e) {
    		return false;
    	}
    }
    
    // 根据字段的类型，对值进行解析
    private static Object parseValue(String fieldName, String value) {
    	try {
    		// The getter's return type decides the parse; "{maximumSize:100, debugOutput:yes}"
    		// gives the Long 100, while "yes" becomes false because Boolean.parseBoolean accepts
    		// only "true" in any case.
    		Method readerMethod = CacheConfig.class.getMethod(fieldName);
    		Class<?> fieldType = readerMethod.getReturnType();
    		if (fieldType == String.class) {
    			return value; // 如果字段类型是 String，直接返回字符串值
    		} else if (fieldType == int.class) {
    			return Integer.parseInt(value); // 如果是 int 类型，解析为整数
    		} else if (fieldType == long.class) {
    			return Long.parseLong(value); // 如果是 long 类型，解析为长整型
    		} else if (fieldType == boolean.class) {
    			return Boolean.parseBoolean(value); // 如果是 boolean 类型，解析为布尔值
    		} else if (fieldType == TimeUnit.class) {
    			// The TimeUnit check comes before the general enum branch; both need the exact
    			// constant name, such as SECONDS, and any other text throws.
    			return TimeUnit.valueOf(value); // 如果是 TimeUnit 类型，解析为枚举值
    		} else if (fieldType == Class.class) {
    			return Class.forName(value); // 如果是 Class 类型，解析为类对象
    		} else if (fieldType.isEnum()) {
    			// 解析为枚举值
    			@SuppressWarnings({ "rawtypes", "unchecked" })
				Enum<?> enumValue = Enum.valueOf((Class) fieldType, value);
    			return enumValue;
    		} else {
    			// 对于其他类型，可以根据具体情况进一步处理
    			return value;
    		}
    	} catch (Exception e) {
    		// 如果发生异常，抛出运行时异常
    		throw new IllegalArgumentException("Failed to parse value " + value + " for field " + fieldName, e);
    	}
    }

}
