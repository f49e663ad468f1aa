package itx.dashie.datasource;

import itx.dashie.datasource.moneybird.MoneybirdDatasource;

/**
 * Creates the datasource object for a datasource type; null for a type it does not know.
 */
public class DatasourceFactory {

	public static BaseDatasource generateDatasource(String type) {
		BaseDatasource d;
		if ("mysql".equals(type) || "mssql".equals(type) || "postgresql".equals(type) || "sqlite".equals(type)) {
			d = new SqlBaseDatasource();
		} else if ("moneybird".equals(type)) {
			d = new MoneybirdDatasource();
		} else {
			return null;
		}
		d.setType(type);
		return d;
	}
}
