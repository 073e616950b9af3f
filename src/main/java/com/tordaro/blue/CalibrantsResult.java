/*
 * Collects the calibrant DTOs used by a completed calibration or QC check into five per-kind
 * lists, then presents them as one flat indexed sequence. The constructor dispatches on the
 * runtime type: a calibration contributes one calibrant per point, a QC check a single one.
 * getItem maps a flat position by walking the lists in a fixed order, size sums them, and remove
 * and getPosition both go through getItem. For any other DTO type the lists stay empty and date
 * stays null.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalibrantsResult {
	public final String                          TAG               = "CalibrantsResult";
	public        List<BufferDTO>                buffers           = new ArrayList<>();
	public        List<StandardInstanceDTO>      dilutions         = new ArrayList<>();
	public        List<DOEnvironmentDTO>         doEnvironments    = new ArrayList<>();
	public        List<ZeroSolutionDTO>          zeroSolutions     = new ArrayList<>();
	public        List<ORPSolutionDTO>           orpSolutions      = new ArrayList<>();
	public        Date                           date;

	public CalibrantsResult(DataTransferObject operationDTO) {
		if (operationDTO != null) {
			if (operationDTO instanceof CalibrationDTO) {
				CalibrationDTO dto = (CalibrationDTO) operationDTO;
				date = dto.completionDateTime;
				getCalibrants(dto);
			}
			else if (operationDTO instanceof QCCheckDTO) {
				QCCheckDTO dto = (QCCheckDTO) operationDTO;
				date = dto.completionDateTime;
				getCalibrants(dto);
			}
		}
		else
			ZLog.ERROR(TAG, "operationDTO is null");
	}

	/**
	 * Each point adds at most one calibrant, the first non-null in the order buffer, standard, DO
	 * environment, zero solution; ORP solutions never come from a calibration.
	 */
	private void getCalibrants(CalibrationDTO dto) {
		for (CalibrationPointDTO point: dto.calibrationPoints) {
			if (point.buffer != null)
				buffers.add(point.buffer);
			else if (point.standardInstance != null)
				dilutions.add(point.standardInstance);
			else if (point.doEnvironment != null)
				doEnvironments.add(point.doEnvironment);
			else if (point.zeroSolution != null)
				zeroSolutions.add(point.zeroSolution);
			else
				ZLog.ERROR(TAG, "getCalibrants() calibration: unhandled calibrant type!!");
		}
	}

	/**
	 * A QC check holds one calibrant, so at most one item is added; DO environments and zero
	 * solutions never come from here.
	 */
	private void getCalibrants(QCCheckDTO dto) {
		if (dto.buffer != null)
			buffers.add(dto.buffer);
		else if (dto.standardInstance != null)
			dilutions.add(dto.standardInstance);
		else if (dto.orpSolution != null)
			orpSolutions.add(dto.orpSolution);
		else
			ZLog.ERROR(TAG, "getCalibrants() qccheck: unhandled calibrant type!!");
	}

	/**
	 * Finds the item by flat position, then removes it from its own list with List.remove(Object),
	 * which drops the first equal element. A position past the end gives null and returns false.
	 */
	public boolean remove(int position) {
		DataTransferObject obj = getItem(position);
		if (obj != null) {
			if (obj instanceof BufferDTO)
				buffers.remove(obj);
			else if (obj instanceof StandardInstanceDTO)
				dilutions.remove(obj);
			else if (obj instanceof DOEnvironmentDTO)
				doEnvironments.remove(obj);
			else if (obj instanceof ZeroSolutionDTO)
				zeroSolutions.remove(obj);
			else if (obj instanceof ORPSolutionDTO)
				orpSolutions.remove(obj);
			else {
				ZLog.ERROR(TAG, "remove(): this is an unhandled object type - '" + obj.getClass().getName() + "'");
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Sum of the five list sizes, so it matches the positions getItem accepts.
	 */
	public int size() {
		int size = 0;

		if (buffers.size() > 0)
			size += buffers.size();

		if (dilutions.size() > 0)
			size += dilutions.size();

		if (doEnvironments.size() > 0)
			size += doEnvironments.size();

		if (zeroSolutions.size() > 0)
			size += zeroSolutions.size();

		if (orpSolutions.size() > 0)
			size += orpSolutions.size();
		return size;
	}

	public boolean isEmpty() {
		return size() < 1;
	}

	/**
	 * Lists are laid end to end as buffers, dilutions, DO environments, zero solutions, ORP
	 * solutions. Example with 2 buffers, 1 dilution and 3 ORP solutions: position 4 becomes offset
	 * 2 after buffers, 1 after dilutions, and index 1 of orpSolutions, since the two empty lists
	 * subtract nothing. Positions at or beyond size() log and return null.
	 */
	public DataTransferObject getItem(int position) {
		if (position < buffers.size())
			return buffers.get(position);
		else {
			int offset = position;
			offset -= buffers.size();
			if (offset < dilutions.size())
				return dilutions.get(offset);
			else {
				offset -= dilutions.size();
				if (offset < doEnvironments.size())
					return doEnvironments.get(offset);
				else {
					offset -= doEnvironments.size();
					if (offset < zeroSolutions.size())
						return zeroSolutions.get(offset);
					else {
						offset -= zeroSolutions.size();
						if (offset < orpSolutions.size())
							return orpSolutions.get(offset);
						else {
							ZLog.ERROR(TAG, "getItem(): calibrant type not handled");
							return null;
						}
					}
				}
			}
		}
	}

	/**
	 * Matches on the exact runtime class and an equal id, so two kinds sharing an id are not
	 * confused; returns -1 when there is no match. Each getItem call walks the lists again.
	 */
	public int getPosition(DataTransferObject obj) {
		for (int i = 0; i < size(); i++) {
			DataTransferObject item = getItem(i);
			if (isSameObjectType(item, obj))
				if (item.id.equals(obj.id))
					return i;
		}

		return -1;
	}

	private boolean isSameObjectType(DataTransferObject item, DataTransferObject obj) {
		return item.getClass().equals(obj.getClass());
	}
}
