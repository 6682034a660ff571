package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Объект с параметрами проверки сертификатов. 
 */
@Deprecated
public class VerifyParams implements OpenSSLContext {
	
	/**
	 * Each constant is a single bit, so flags combine with bitwise OR before being passed to
	 * setFlags. For example, CRL_CHECK | CRL_CHECK_ALL gives 0xC.
	 */
	@Deprecated
	public static class VerifyFlags {
	
	/**
	* Использовать функцию обратного вызова
	*/
    public final static int CB_ISSUER_CHECK=0x1;
    
    /**
     * Использовать заданное время проверки
     */
    public final static int USE_CHECK_TIME=0x2;
    
    /**
     * Выполнить проверку CRL.
     */
    public final static int CRL_CHECK=0x4;//only the current CRL is checked
    
    /**
     * Выполнить проверку CRL на каждом уровне.
     */
    public final static int CRL_CHECK_ALL=0x8;//if CRL_CHECK is set, the entire CRL chain is checked
    
    /**
     * Игнорировать критические расширения.
     */
    public final static int IGNORE_CRITICAL=0x10;
    
    /**
     * Строгая проверка сертификатов.
     */
    public final static int X509_STRICT=0x20;
    
    
    public final static int ALLOW_PROXY_CERTS=0x40;

    
    /// Проверка политик.
    public final static int POLICY_CHECK=0x80;

    /// Требовать явное указание политики для проверяемого сертификата.
    public final static int EXPLICIT_POLICY=0x100;

    /// Запрет на anyPolicy.
    public final static int INHIBIT_ANY=0x200;

    /// Запрет policy mapping.
    public final static int INHIBIT_MAP=0x400;

    	// notify callbacks of policy errors
    public final static int NOTIFY_POLICY=0x800;

    /// Расширенная поддержка CRL.
    public final static int EXTENDED_CRL_SUPPORT=0x1000;

    /// Обрабатывать дельты CRL.
    public final static int USE_DELTAS=0x2000;

    	/* check self-signed CA signature */
    public final static int CHECK_SS_SIGNATURE=0x4000;
    
    /**
     * Bits 0x8000 through 0x40000 are not assigned in this class.
     */
    public final static int PARTIAL_CHAIN=0x80000;
	}

	private String name;
	
	/**
	 * цель использования сертификатов
	 */
	private Integer purpose;

	/**
	 * тип доверия
	 */
	private Integer trust;
	
	/**
	 * дата проверки
	 */
	private Date date;
	
	/**
	 * набор oids, определяющих политики
	 */
    private Collection<String> policies = new ArrayList<String>();

	/**
	 * Конструктор объекта с параметрами проверки.
	 */
	public VerifyParams() {
	
			
	}
	
	/**
	 * Always returns 0.
	 */
	@Override
	public long getContext() {
		return 0x0;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	


	/**
	 * Replaces the whole mask rather than OR-ing into it. After setFlags(0x8), calling
	 * setFlags(0x4) leaves 0x4.
	 */
	public void setFlags(long flags){
		this.flags = flags;
	}

	public void clearFlags(long flags){
		this.flags &= ~flags;
	}
	/**
	 * @return the flags
	 */
	public long getFlags() {
		return flags;
	}


	/**
	 * Purpose and trust stay null until set, and toString then prints "null" for them.
	 */
	public void setPurpose(int purpose){
		this.purpose = purpose;
	}
	
	public void setTrust(int trust){
		this.trust = trust;
	}
	
	/**
	 * Defaults to 0 when never set.
	 */
	public void setDepth(int depth){
		this.depth = depth;
	}
	
	/**
	 * @return the depth
	 */
	public int getDepth() {
		return depth;
	}


	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}


	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}


	/**
	 * Policy OIDs accumulate in insertion order. Duplicates and null values are kept as given.
	 */
	public void addPolicy(String oid){
		policies.add(oid);
	}


	public void setHostname(String hostname) {
		this.hostname = hostname;
	}


	public void setIP(String IP) {
		this.ip = IP;
	}


	public void dummyTouch() {
	

	}


	/**
	 * домен проверки
	 */
	private String hostname;
	
	/**
	 * ip адрес
	 */
	private String ip;
	
	private int depth;
	
	private long flags;


	/**
	 * Flags are printed in decimal, so a mask of 0xC appears as 12.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VerifyParams [name=");
		builder.append(name);
		builder.append(", purpose=");
		builder.append(purpose);
		builder.append(", trust=");
		builder.append(trust);
		builder.append(", date=");
		builder.append(date);
		builder.append(", policies=");
		builder.append(policies);
		builder.append(", hostname=");
		builder.append(hostname);
		builder.append(", ip=");
		builder.append(ip);
		builder.append(", depth=");
		builder.append(depth);
		builder.append(", flags=");
		builder.append(flags);
		builder.append("]");
		return builder.toString();
	}
	
}
