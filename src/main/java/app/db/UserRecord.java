/*
 * Plain holder for one users row as built by UserDao.fromCursor, with getters and setters for its
 * columns. Flags such as isPause, isCancelled and behaveAsSp keep whatever integer was stored
 * instead of a boolean. The two estimate coordinates are boxed Doubles so they can hold null. Some
 * field names differ from their column names: for example, estimateCompanyId is filled from
 * estimate_comany_id.
 */
package app.db;

public class UserRecord {
	private int actionId;
	private int activityId;
	private int behaveAsSp;
	private String email;
	private int estimateCompanyId;
	/**
	 * Package-visible, unlike the other fields, so classes in app.db can read or set the
	 * coordinates directly as well as through the accessors.
	 */
	Double estimateLat;
	Double estimateLong;
	private int estimateOfficeId;
	private String estimateTime;
	private String firstName;
	private String gcm;
	/**
	 * Local row id from the autoincrement primary key. It is separate from userId, which is the
	 * value the UserDao update methods match on.
	 */
	private int id;
	private int isCancelled;
	/**
	 * Filled from is_pause, which UserDao.updatePause writes as 1 for true and 0 for false.
	 */
	private int isPause;
	private String lastName;
	private int spId;
	private String spName;
	private int userGroupId;
	private int userId;
	
	public void setEstimateTime(String estimateTime) {
		this.estimateTime = estimateTime;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public void setGcm(String gcm) {
		this.gcm = gcm;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Takes the raw int, not a boolean, so a value other than 0 or 1 is kept exactly as given;
	 * setPause works the same way.
	 */
	public void setCancelled(int isCancelled) {
		this.isCancelled = isCancelled;
	}
	
	public void setPause(int isPause) {
		this.isPause = isPause;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setSpId(int spId) {
		this.spId = spId;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}
	
	public void setUserGroupId(int userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getActionId() {
		return actionId;
	}
	
	public int getActivityId() {
		return activityId;
	}

	public int getBehaveAsSp() {
		return behaveAsSp;
	}

	public String getEmail() {
		return email;
	}
	
	public int getEstimateCompanyId() {
		return estimateCompanyId;
	}

	public Double getEstimateLat() {
		return estimateLat;
	}
	
	public Double getEstimateLong() {
		return estimateLong;
	}

	public int getEstimateOfficeId() {
		return estimateOfficeId;
	}

	public String getEstimateTime() {
		return estimateTime;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getGcm() {
		return gcm;
	}
	
	public int getIsCancelled() {
		return isCancelled;
	}
	
	public int getIsPause() {
		return isPause;
	}

	public String getLastName() {
		return lastName;
	}

	public int getSpId() {
		return spId;
	}

	public String getSpName() {
		return spName;
	}
	
	public int getUserGroupId() {
		return userGroupId;
	}
	
	public int getUserId() {
		return userId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
	
	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	
	public void setBehaveAsSp(int behaveAsSp) {
		this.behaveAsSp = behaveAsSp;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setEstimateCompanyId(int estimateCompanyId) {
		this.estimateCompanyId = estimateCompanyId;
	}
	
	public void setEstimateLat(Double estimateLat) {
		this.estimateLat = estimateLat;
	}
	
	public void setEstimateLong(Double estimateLong) {
		this.estimateLong = estimateLong;
	}

	public void setEstimateOfficeId(int estimateOfficeId) {
		this.estimateOfficeId = estimateOfficeId;
	}
}
