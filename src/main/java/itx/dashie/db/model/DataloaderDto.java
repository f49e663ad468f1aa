/*
 * Flattens a Dataloader into public fields for transfer. build copies the ids, description, active
 * flag and dates, and adds a datasource description only when the loader's property map carries a
 * "datasource_description" key, which has no accessor on Dataloader.
 */
package itx.dashie.db.model;

import java.util.Date;

/*
 * Dataloader Data Transfer Object
 * (A simplified and shallower copy)
 */

public class DataloaderDto {

    public Integer dataloaderId;
    public Integer datasourceId;

    public String description;
    public String datasourceDescription;

    public java.util.Date edited;
    public java.util.Date created;

    /**
     * build overwrites this default with the loader's own value.
     */
    public Boolean active = true;

    public static DataloaderDto build(Dataloader d) {

        DataloaderDto dto = new DataloaderDto();
        dto.dataloaderId = d.getDataloaderId();
        dto.datasourceId = d.getDatasourceId();
        dto.description = d.getDescription();
        if(d.getBaseStringMap().hasProperty("datasource_description")) {
            dto.datasourceDescription = d.getBaseStringMap().getProperty("datasource_description");
        }
        dto.active = d.getActive();
        dto.edited = d.getEdited();
        dto.created = d.getCreated();

        return dto;
    }

}
