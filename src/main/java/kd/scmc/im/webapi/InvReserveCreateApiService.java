/*
 * Handles a web API call that creates an inventory reservation. The request's "data" map is
 * checked against the fields of the sbs_reservation form and converted into SAVE_MAP: basedata
 * numbers become primary keys, dates are parsed, and other values are kept as given. SAVE_MAP is
 * then copied onto a new sbs_reservation object. That object drives createReserveRecord, which
 * saves a msmod_reserve_record and raises the lock quantities (lowering the available ones) of the
 * matching im_inv_realbalance row in one new transaction. initFieldsInfo must run before
 * checkInputParam, and SAVE_MAP is filled during validation and read afterwards, so the calls must
 * follow that order.
 */
package kd.scmc.im.webapi;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 库存预留
 */
public class InvReserveCreateApiService implements IBillWebApiPlugin {
    /**
     * Every key here must appear in the input, or the call fails with code 001 listing the absent
     * keys.
     */
    private static final Set<String> MUST_INPUT_STRINGS = new HashSet<>(Arrays.asList(
            "demandformid",
            "demandnumber",
            "demandid",
            "demandentryid",
            "demandseq",
            "demanddate",
            "demandorg",
            "materiel",
            "demandunit",
            "demandqty",
            "reserveqty",
            "reservebaseqty",
            "reservetype",
            "reveredept",
            "reservecust",
            "reserveoperate",
            "reserveenddate",
            "reserveprctype",
            "supplyformid",
            "supplybillid",
            "supplyentryid",
            "supplyorgid",
            "supplystockid"
            )
    );
    /**
     * Maps each basedata field name of the form to the entity id of the basedata it references, so
     * checkInputBaseDataValid knows which entity to search.
     */
    private Map<String, String> BASEDATA_MAP_FIELDS = new HashMap<>(16);
    /**
     * Names of the form's date fields, whose input values are parsed as yyyy-MM-dd strings.
     */
    private Set<String> DATE_FIELDS = new HashSet<>(4);
    /**
     * Every field name of the form; any input key outside this set fails with code 020.
     */
    private Set<String> allReservationFiledsInfo = new HashSet<>(30);
    private static final String FORMID = "sbs_reservation";
    /**
     * Converted input values keyed by field name, filled by checkInputParam and
     * checkInputBaseDataValid and then copied onto the new reservation object.
     */
    private Map<String, Object> SAVE_MAP = new HashMap<>(32);

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The body is expected under "data" as a LinkedHashMap of field name to value; any other
        // type makes this cast throw ClassCastException.
        LinkedHashMap<String, Object> linkedMap = (LinkedHashMap<String, Object>) params.get("data");

        // Has to run before validation, because checkInputParam reads the field sets this fills.
        initFieldsInfo();
        // 1.检查传参是否正确
        ApiResult checkInputParamApiResult = checkInputParam(linkedMap);
        if (!checkInputParamApiResult.getSuccess()) {
            return checkInputParamApiResult;
        }
        // Values are only copied after validation passed, so each key is a known field of the
        // form.
        DynamicObject reservationDys = BusinessDataServiceHelper.newDynamicObject(FORMID);
        for (Map.Entry<String, Object> entry : SAVE_MAP.entrySet()) {
            reservationDys.set(entry.getKey(), entry.getValue());
        }
        // 生成预留记录
        DynamicObject reserveRecord = createReserveRecord(reservationDys);
        // A null result means no real-time balance row has the id given in supplybillid, reported
        // with code 010.
        if (reserveRecord == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("实时库存【%s】不存在", "InvReserveCreateApiService_2", "scmc-im-webapi")
                    , SAVE_MAP.get("supplybillid")), "010");
        }
        Map<String, Object> returnData = new HashMap<>();
        // On success the response holds the new record's primary key in a set under successPkIds.
        Set<Object> setPkIds = new HashSet<>(2);
        setPkIds.add(reserveRecord.getPkValue());
        returnData.put("successPkIds", setPkIds);
        return ApiResult.success(returnData);
    }

    @SuppressWarnings("unchecked")
    private ApiResult checkInputParam(LinkedHashMap<String, Object> param) {
        // 获得客户端传的key集合
        Set<String> paramKeys = param.keySet();

        // Set difference: for input keys {demandid, foo}, removing the form's fields leaves {foo},
        // which is rejected.
        Set<String> notAllReservationFiledsInfo = new HashSet<>(paramKeys);// 用来判断不存在表单中的字段名 notAllReservationFiledsInfo.size != 0 set差集算法
        Set<String> notMustInputParams = new HashSet<>(MUST_INPUT_STRINGS);// 用来判断入参是否有缺少的即是必填项 notMustInputParams.size != 0  set差集算法
        // 不存在的字段
        notAllReservationFiledsInfo.removeAll(allReservationFiledsInfo);
        // 没有入参的必填项
        notMustInputParams.removeAll(paramKeys);


        // Unknown keys are checked before missing required keys, so a request with both errors
        // reports only the unknown ones.
        if (notAllReservationFiledsInfo.size() != 0) {
            return ApiResult.fail(String.format(ResManager.loadKDString("未储存输入参数【%s】的相关信息,请更换查询条件", "InvAccQueryApiService_1", "scmc-im-webapi"),
                            notAllReservationFiledsInfo), "020");
        }
        if (notMustInputParams.size() != 0) {
            return ApiResult.fail(String.format(ResManager.loadKDString("输入的【%s】参数不能为空", "InvAccQueryApiService_0", "scmc-im-webapi"),
                    notMustInputParams), "001");
        }

        // 获得基础资料字段集合
        Set<String> reservationBaseDataFields = BASEDATA_MAP_FIELDS.keySet();
        // 将入参的类型处理和格式校验
        for (String inputKey : paramKeys) {
            // Each key is handled by field type. For basedata, the value must be a map and is
            // replaced by the found primary key. Dates are parsed. Anything else is stored
            // unchanged. The first failing key ends the loop, and entries stored before it stay in
            // SAVE_MAP.
            Object inputKey_Value = param.get(inputKey);
            if (reservationBaseDataFields.contains(inputKey)) {
                ApiResult resultInputParamFormat = checkInputBaseDataValid((LinkedHashMap<String, Object>)inputKey_Value, inputKey);

                if (!resultInputParamFormat.getSuccess()) {
                    return resultInputParamFormat;
                }
            } else if (DATE_FIELDS.contains(inputKey)) {
                // A new formatter is made per value; an unparseable string fails with code 098
                // naming the field.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    SAVE_MAP.put(inputKey, sdf.parse((String) inputKey_Value));
                } catch (ParseException e) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("输入的【%s】参数日期格式有误", "InvReserveCreateApiService_0", "scmc-im-webapi"),
                            inputKey), "098");
                }
            } else {
                SAVE_MAP.put(inputKey, inputKey_Value);
            }
        }
        return new ApiResult();
    }

    private ApiResult checkInputBaseDataValid(LinkedHashMap<String, Object> baseDataParam, String key) {
        // The basedata value must be a map with a String "number" entry; without it the call fails
        // with code 099.
        String value = (String) baseDataParam.get("number");
        if (value == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("输入参数的【%s】行格式有误", "InvAccQueryApiService_2", "scmc-im-webapi"), key)
                    ,"099");
        }
        DynamicObject dys = null;
        // 处理操作员情况
        if (key.equals("reserveoperate")) {
            dys = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS.get(key), "id,operatornumber",
                    new QFilter("operatornumber", "=", value).toArray());
        } else {
            dys = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS.get(key), "id,number",
                    new QFilter("number", "=", value).toArray());
        }
        // If no row matches, the call fails with code 010 naming both the field and the given
        // code.
        if (dys == null) {
           return ApiResult.fail(String.format(ResManager.loadKDString("【%1$s】的编码【%2$s】不存在", "InvReserveCreateApiService_1", "scmc-im-webapi")
                    , key, value), "010");
        }
        // The primary key is stored rather than the number, so the reservation object references
        // the basedata by id.
        SAVE_MAP.put(key, dys.getPkValue());
        return new ApiResult();
    }
    /**
     * 初始化字段信息
     */
    private void initFieldsInfo() {
        // 取出字段名 字段类型（字段清单）// 表单名
        Map<String, IDataEntityProperty> sbsReservationMapFieldInfo = EntityMetadataCache.getDataEntityType(FORMID).getAllFields();
        // Replaces the set with the metadata's key set, so the allowed fields always follow the
        // form definition.
        allReservationFiledsInfo = sbsReservationMapFieldInfo.keySet();
        // 取出对应的字段和基础资料的entityID
        for (Map.Entry<String, IDataEntityProperty> entry : sbsReservationMapFieldInfo.entrySet()) {
            // Only basedata and date properties are classified; every other field type is passed
            // through as given.
            if (entry.getValue() instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp)entry.getValue();
                // 获得基础资料的entityID
                String entityId = basedataProp.getBaseEntityId();
                BASEDATA_MAP_FIELDS.put(entry.getKey(), entityId);
            } else if (entry.getValue() instanceof DateProp) {
                DATE_FIELDS.add(entry.getKey());
            }
        }
    }

    /**
     * 生成预留记录
     */
    private static synchronized DynamicObject createReserveRecord(DynamicObject reserveLinkData) {
        // Static and synchronized, so calls through this class in one JVM read and update a
        // balance one at a time, and two reservations cannot both add to the same lock quantity
        // read.
        DynamicObject reserveRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");

        // supplybillid holds the id of the im_inv_realbalance row the reservation draws from.
        Object balId = reserveLinkData.get("supplybillid");
        BigDecimal reservebaseqty = reserveLinkData.getBigDecimal("reservebaseqty");
        BigDecimal reserveqty = reserveLinkData.getBigDecimal("reserveqty");
        BigDecimal reserveunit2ndqty = reserveLinkData.getBigDecimal("reserveunit2ndqty");

        // 获取实时库存
        DynamicObject bal = BusinessDataServiceHelper.loadSingle("im_inv_realbalance","id,lockbaseqty,lockqty,lockqty2nd,avbbaseqty,avbqty,avbqty2nd,baseqty,qty,qty2nd",
                new QFilter("id", "=", balId).toArray());
        // Without a balance row nothing is written, and the caller turns null into an error.
        if (bal == null) {
            return null;
        }
        // 写预留记录单的字段
        reserveRecord.set("bill_obj", reserveLinkData.get("demandformid"));
        reserveRecord.set("bill_no", reserveLinkData.get("demandnumber"));
        reserveRecord.set("bill_id", reserveLinkData.get("demandid"));
        reserveRecord.set("billentry_id", reserveLinkData.get("demandentryid"));
        // bill_source and bal_source are both fixed to "1" for records created through this API.
        reserveRecord.set("bill_source",  "1");
        reserveRecord.set("entry_name", reserveLinkData.get("billentry"));
        reserveRecord.set("billentry_seq", reserveLinkData.get("demandseq"));
        reserveRecord.set("bal_id", balId);
        reserveRecord.set("base_qty", reservebaseqty);
        reserveRecord.set("qty", reserveqty);
        reserveRecord.set("qty2nd", reserveunit2ndqty);
        reserveRecord.set("bal_source", "1");

        // 更新实时库存数量字段
        // 更新锁定基本单位数量
        BigDecimal lockbaseqty = bal.getBigDecimal("lockbaseqty").add(reservebaseqty);
        BigDecimal lockqty = bal.getBigDecimal("lockqty").add(reserveqty);
        BigDecimal lockqty2nd = bal.getBigDecimal("lockqty2nd").add(reserveunit2ndqty);
        bal.set("lockbaseqty", lockbaseqty);
        bal.set("lockqty", lockqty);
        bal.set("lockqty2nd", lockqty2nd);
        // 更新可用基本单位数量
        // avbbase = base - lockbase
        bal.set("avbbaseqty", bal.getBigDecimal("baseqty").subtract(lockbaseqty));
        // Available quantity is on-hand minus the new lock, so baseqty 100 with lockbaseqty 50
        // gives avbbaseqty 50; the same rule applies to qty and qty2nd.
        bal.set("avbqty", bal.getBigDecimal("qty").subtract(lockqty));
        bal.set("avbqty2nd", bal.getBigDecimal("qty2nd").subtract(lockqty2nd));
        
        // requiresNew runs both saves in their own transaction, so the record and the balance
        // update commit together or not at all.
        try (TXHandle tx = TX.requiresNew("createReserveRecord")) {
            try {
                // 会更新库存的锁定数量和可用数量字段
                SaveServiceHelper.save(new DynamicObject[] { reserveRecord });
                // The record is saved before the balance; if the balance save throws, the
                // transaction is marked for rollback, which also undoes the record.
                SaveServiceHelper.save(new DynamicObject[] { bal });
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // The returned record has been saved, so the caller can read its primary key.
        return reserveRecord;
    }
}
