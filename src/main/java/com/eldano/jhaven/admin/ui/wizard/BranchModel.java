package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.dao.dt.Branch;

/**
 * The branch a confirmation wizard is about. It is a PatientModel because the branch wizard's
 * page shows the patient table form, which reads a PatientModel.
 */
public class BranchModel extends PatientModel {

	private Branch branch;

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}
}
