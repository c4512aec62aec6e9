/*
 * Mutable holder for one student's data, with a getter and setter for each field and no logic
 * beyond storing values. The constructor sets twelve fields; absenceCount and deductedPoints stay
 * at 0 until their setters are called.
 */
package helpers;

public class Student {
    private int id;
    private String status;
    /**
     * Holds the text passed as the constructor's student_id parameter and exposed through
     * getStudent_id and setStudent_id; it is separate from the int id.
     */
    private String code;
    private String name;
    private String alsaf;
    private int alfasel;
    private String general_path;
    private String phone;
    private String seatNum;
    private int lagna_id;
    private String dailyStatus;
    private int behaviorCount;
    /**
     * Not set by the constructor, so 0 until setAbsenceCount is called; deductedPoints behaves the
     * same way.
     */
    private int absenceCount;
    private int deductedPoints;

    /**
     * Takes student_id as text and stores it in code; there is no parameter for absenceCount or
     * deductedPoints.
     */
    public Student(int id,
                   String status,
                   String student_id,
                   String name,
                   String alsaf,
                   int alfasel,
                   String general_path,
                   String phone,
                   String seatNum,
                   int lagna_id,
                   String dailyStatus,
                   int behaviorCount) {
        this.id = id;
        this.status = status;
        this.code = student_id;
        this.name = name;
        this.alsaf = alsaf;
        this.alfasel = alfasel;
        this.general_path = general_path;
        this.phone = phone;
        this.seatNum = seatNum;
        this.lagna_id = lagna_id;
        this.dailyStatus = dailyStatus;
        this.behaviorCount = behaviorCount;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns code; the getter and setter names follow the constructor parameter, not the field.
     */
    public String getStudent_id() {
        return code;
    }
    public void setStudent_id(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getAlsaf() {
        return alsaf;
    }
    public void setAlsaf(String alsaf) {
        this.alsaf = alsaf;
    }

    public int getAlfasel() {
        return alfasel;
    }
    public void setAlfasel(int alfasel) {
        this.alfasel = alfasel;
    }

    public String getGeneral_path() {
        return general_path;
    }
    public void setGeneral_path(String general_path) {
        this.general_path = general_path;
    }

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSeatNum() {
        return seatNum;
    }
    public void setSeatNum(String seatNum) {
        this.seatNum = seatNum;
    }

    public int getLagna_id() {
        return lagna_id;
    }
    public void setLagna_id(int lagna_id) {
        this.lagna_id = lagna_id;
    }

    public String getDailyStatus() {
        return dailyStatus;
    }
    public void setDailyStatus(String dailyStatus) {
        this.dailyStatus = dailyStatus;
    }

    public int getBehaviorCount() {
        return behaviorCount;
    }
    public void setBehaviorCount(int behaviorCount) {
        this.behaviorCount = behaviorCount;
    }

    public int getAbsenceCount() {
        return absenceCount;
    }
    public void setAbsenceCount(int absenceCount) {
        this.absenceCount = absenceCount;
    }

    public int getDeductedPoints() {
        return deductedPoints;
    }
    public void setDeductedPoints(int deductedPoints) {
        this.deductedPoints = deductedPoints;
    }
}
