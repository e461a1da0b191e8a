/*
 * License details whose remaining lifetime counts down from expiresInSecs, starting at a local
 * acquisition time that setLOCAL_TIME_LICENSE_ACQUIRED records once.
 */
package com.jalririx.playback.json;

public class License {

	
	private String id;
	private String companyId;
	private String activatedOnUtc;
	private String activatedBy;
	private String expiresOnUtc;
	private long expiresInSecs;
	private long LOCAL_TIME_LICENSE_ACQUIRED;
	public String getId() {
    	return id;
    }
	public String getCompanyId() {
    	return companyId;
    }
	public String getActivatedOnUtc() {
    	return activatedOnUtc;
    }
	public String getActivatedBy() {
    	return activatedBy;
    }
	public String getExpiresOnUtc() {
    	return expiresOnUtc;
    }
	public long getExpiresInSecs() {
    	return expiresInSecs;
    }
	/**
	 * Only the first call stamps the time; until then the field is 0 and ttl measures from the
	 * epoch, so isExpired reports true for any realistic expiresInSecs.
	 */
	public void setLOCAL_TIME_LICENSE_ACQUIRED() {
		if (LOCAL_TIME_LICENSE_ACQUIRED==0)
			this.LOCAL_TIME_LICENSE_ACQUIRED = System.currentTimeMillis();
	}
	public long ttlInSeconds() {
		long secondsSinceRequest = (System.currentTimeMillis()-LOCAL_TIME_LICENSE_ACQUIRED)/1000;
		return expiresInSecs-secondsSinceRequest;
	}
	public boolean isExpired() {
		long ttlInSeconds = ttlInSeconds();
		
		return ttlInSeconds<=0;
	}
	
}
