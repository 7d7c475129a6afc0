package kd.scm.pbd.business.bdcontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkPublic;

/**
 *基础信息控制服务接口
 */
@SdkPublic
public interface IBasedataControl {
	/**
	 * 基础信息控制操作，需要自定义各个处理逻辑实现该接口
	 * @param scheme     控制策略全部信息
	 * @param billname   单据标识
	 * @param billidSet      单据ID
	 * @param objcol     单据数据信息
	 * @return result控制处理结果，布尔类型，key为success，提示信息设置进键值为message
	 */
	@SuppressWarnings("rawtypes")
	Map process(DynamicObject scheme, String billname, Set billidSet, DynamicObjectCollection objcol);
}
