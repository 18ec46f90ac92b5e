/*
 * Holds one hospital visit as plain fields with getters and setters that store values unchanged,
 * including null, and apply no checks.
 */
package cn.raldaren.model;

/**
 * 就诊（病情）记录
 */
public class HospitalRecord {

    /**
     * The id defaults to 0 and the text fields default to null on a fresh instance.
     */
    private long id;
    /**
     * 医院名称
     */
    private String hospitalName;
    /**
     * 科室
     */
    private String department;
    /**
     * 诊断
     */
    private String diagnosis;
    /**
     * 就诊日期
     */
    private String visitDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    /**
     * The visit date is kept and returned as text; nothing here parses or checks its format.
     */
    public String getVisitDate() {
        return visitDate;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }
}
