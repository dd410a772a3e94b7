/*
 * Lombok @Data bean with no fields and only an explicit no-argument constructor.
 */
package com.calnevel.cloud.spring.cloud.container;

import lombok.Data;

@Data
public class ContainerInfo {

    public ContainerInfo(){

    }

}
