/*
 * Plain mutable bean with a getter and setter for each field, holding one log record: a log id, an
 * order id, previous and current status codes, a deal type, a deal result code with its
 * description, and a creation time. Only the description setter changes the value it is given.
 */
package com.privevik.cloud.paascommon.entity;

import java.util.Date;

public class KtOperOrderPoolLog {
    private Long logId;

    private Long operOrderId;

    /**
     * Status, type and result codes are boxed Byte values, so null marks an unset code and any set
     * value lies between -128 and 127.
     */
    private Byte prevStatus;

    private Byte curStatus;

    private Byte dealType;

    private Byte dealResult;

    private String dealResultDesc;

    private Date createTime;

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getOperOrderId() {
        return operOrderId;
    }

    public void setOperOrderId(Long operOrderId) {
        this.operOrderId = operOrderId;
    }

    public Byte getPrevStatus() {
        return prevStatus;
    }

    public void setPrevStatus(Byte prevStatus) {
        this.prevStatus = prevStatus;
    }

    public Byte getCurStatus() {
        return curStatus;
    }

    public void setCurStatus(Byte curStatus) {
        this.curStatus = curStatus;
    }

    public Byte getDealType() {
        return dealType;
    }

    public void setDealType(Byte dealType) {
        this.dealType = dealType;
    }

    public Byte getDealResult() {
        return dealResult;
    }

    public void setDealResult(Byte dealResult) {
        this.dealResult = dealResult;
    }

    public String getDealResultDesc() {
        return dealResultDesc;
    }

    public void setDealResultDesc(String dealResultDesc) {
        // Surrounding whitespace is trimmed, so "  done " is stored as "done"; null is kept as
        // null instead of failing on trim.
        this.dealResultDesc = dealResultDesc == null ? null : dealResultDesc.trim();
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
