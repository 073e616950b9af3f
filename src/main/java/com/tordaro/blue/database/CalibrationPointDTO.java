package com.tordaro.blue.database;

@DAO(CalibrationPointDAO.class)
public class CalibrationPointDTO extends DataTransferObject {

    /**
     * The calibration this point belongs to (back-reference of CalibrationDTO.calibrationPoints).
     */
    public CalibrationDTO calibration;
    public Double value;
    public Double millivolt;
    public Double temperatureCelsius;
    public Double electrodeSpeed;
    public Boolean isTheoretical = false;

    /**
     * Only one calibrant is set per point.
     */
    public BufferDTO buffer;
    public DOEnvironmentDTO doEnvironment;
    public ZeroSolutionDTO zeroSolution;
    @AddedSince(3)
    public StandardInstanceDTO standardInstance;

    @AddedSince(3)
    public Float concentrationPPM;

    /**
     * The temperature compensation table of this point's calibrant, or null if it has none set.
     */
    public Double[][] getTemperatureCompensationTable() {
        // The checks run in this order, so if several calibrants were set, buffer wins, then
        // standard, DO environment and zero solution.
        if (buffer != null) {
            // Only buffers use the compensation table; the other calibrants give their
            // anti-compensation table.
            return buffer.specification.getTemperatureCompensationTable();
        } else if (standardInstance != null) {
            return standardInstance.standard.specification.getAntiTemperatureCompensationTable();
        } else if (doEnvironment != null) {
            return doEnvironment.specification.getAntiTemperatureCompensationTable();
        } else if (zeroSolution != null) {
            return zeroSolution.specification.getAntiTemperatureCompensationTable();
        }
        return null;
    }
}
