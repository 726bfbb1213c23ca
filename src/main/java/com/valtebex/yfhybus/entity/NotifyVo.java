package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 *	推送消息
 */
public class NotifyVo implements Serializable
{
	private static final long serialVersionUID = -14687816545456L;
	
	/**
	 * Codes stored in readState and msgState; the defaults 3 and 5 mean unread and unhandled.
	 */
	public static final int STATE_AGREE = 1;// 同意
	public static final int STATE_REFUSED = 2;// 拒绝
	public static final int STATE_NO_READ = 3;// 未读
	public static final int STATE_HAVE_READ = 4;// 已读
	public static final int STATE_NO_OPERATE = 5;// 未处理
	public static final int STATE_TIME_OUT = 6;// 超时
	
	/**
	 * 消息id
	 */
	public String messageId;
	/**
	 * 消息文本内容
	 */
	public String content = "";
	/**
	 * 消息的扩展属性
	 */
	public String ext = "";
	/**
	 * 消息类型
	 */
	public int type = 0;
	/**
	 * 发送状态
	 */
	public int sendState;
	/**
	 * 消息服务器发出的时间戳
	 */
	public long sendTime;
	/**
	 * 消息下发时间戳  sendTime是服务器发出时间 pullTime是客户端收到的时间
	 */
	public long pullTime;
	/**
	 * 消息的处理状态 1,同意 2,拒绝 3,未读 4,已读 5,未处理 6,超时
	 */
	public int readState = STATE_NO_READ;
	/**
	 * 消息的操作状态  1同意 2拒绝 5未处理
	 */
	public int msgState = STATE_NO_OPERATE;
	/**
	 * 纬度
	 */
	public Double lat;
	/**
	 * 经度
	 */
	public Double lng;
	
	public String beaconMac;
	
	public String loginID;
	
	/**
	 * Kept apart from sendTime; the JSON constructor leaves it 0.
	 */
	public long createtime;
	
	public NotifyVo()
	{
	}
     
     /**
      * Server keys differ from field names: "msgID" fills messageId, "msgType" fills type, and
      * "createtime" fills sendTime. pullTime, readState, msgState and sendState are not read here;
      * pullTime comes from setPullTime.
      */
     public NotifyVo(JSONObject json)
     {
         // One try wraps all reads. A failing value stops parsing, keeping earlier fields and
         // leaving later ones at their defaults.
         try
         {
             if (!json.isNull("msgID"))
             {
                 messageId = json.getString("msgID");
             }
             if (!json.isNull("ext"))
             {
                 ext = json.getString("ext");
             }
             if (!json.isNull("loginID"))
             {
                 loginID = json.getString("loginID");
             }
             if (!json.isNull("beaconMac"))
             {
                 beaconMac = json.getString("beaconMac");
             }
             // lat and lng stay null, not 0, when absent, so getLat and getLng can return null.
             if (!json.isNull("lat"))
             {
                 lat = json.getDouble("lat");
             }
             if (!json.isNull("lng"))
             {
                 lng = json.getDouble("lng");
             }
             if (!json.isNull("msgType"))
             {
                 type = json.getInt("msgType");
             }
             if (!json.isNull("content"))
             {
                 content = json.getString("content");
             }
             if (!json.isNull("createtime"))
             {
                 sendTime = json.getLong("createtime");
             }
         }
         catch (JSONException e)
         {
             e.printStackTrace();
         }
     }
     
    /**
     * @return the beaconMac
     */
    public String getBeaconMac()
    {
        return beaconMac;
    }

    /**
     * @param beaconMac the beaconMac to set
     */
    public void setBeaconMac(String beaconMac)
    {
        this.beaconMac = beaconMac;
    }

    /**
	 * @param pullTime the pullTime to set
	 */
	public void setPullTime(long pullTime)
	{
		this.pullTime = pullTime;
	}

	/**
	 * @param lat the lat to set
	 */
	public void setLat(Double lat)
	{
		this.lat = lat;
	}

	/**
	 * @param lng the lng to set
	 */
	public void setLng(Double lng)
	{
		this.lng = lng;
	}

	/**
	 * @param msgState the msgState to set
	 */
	public void setMsgState(int msgState)
	{
		this.msgState = msgState;
	}

	/**
	 * @param readState the readState to set
	 */
	public void setReadState(int readState)
	{
		this.readState = readState;
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content)
	{
		this.content = content;
	}

	/**
	 * @param sendTime the sendTime to set
	 */
	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}
	
	/**
	 * @return the sendState
	 */
	public int getSendState()
	{
		return sendState;
	}
	
	/**
	 * @return the readState
	 */
	public int getReadState()
	{
		return readState;
	}

	/**
	 * @return the msgState
	 */
	public int getMsgState()
	{
		return msgState;
	}

	/**
	 * @return the messageId
	 */
	public String getMessageId()
	{
		return messageId;
	}

	/**
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the sendTime
	 */
	public long getSendTime()
	{
		return sendTime;
	}

	/**
	 * @return the pullTime
	 */
	public long getPullTime()
	{
		return pullTime;
	}

	/**
	 * @return the content
	 */
	public String getContent()
	{
		return content;
	}

	/**
	 * @return the lng
	 */
	public Double getLng()
	{
		return lng;
	}

	/**
	 * @return the lat
	 */
	public Double getLat()
	{
		return lat;
	}


}
