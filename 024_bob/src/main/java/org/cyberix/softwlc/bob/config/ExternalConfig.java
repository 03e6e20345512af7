/*
 * Builds the singleton bean that maps VSP values to bank domain records at startup. The
 * excel.config.file property names a YAML file. That file gives the workbook path and sheet name;
 * the sheet is then opened and its rows fill the mapper.
 */
package org.cyberix.softwlc.bob.config;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.cyberix.softwlc.bob.external.SberbankDomainMapper;
import org.cyberix.softwlc.bob.external.yaml.model.ExcelParserConfig;
import org.cyberix.softwlc.bob.utils.ExcelUtils;
import org.cyberix.softwlc.bob.utils.YamlUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;

/**
 * Spring boot configuration for external deps
 */
@Configuration
@Order(4)
public class ExternalConfig {

    private static final Logger logger = LogManager.getLogger(ExternalConfig.class);

    @Value("${excel.config.file}")
    private String excelConfigYaml;

    /**
     * Get VSP number to bank domain mapper, filled from the configured excel sheet
     * @return domain mapper
     */
    @Bean
    @Scope(ConfigurableListableBeanFactory.SCOPE_SINGLETON)
    public SberbankDomainMapper sberbankDomainMapper() throws IOException, InvalidFormatException {
        // The cast assumes the YAML root is an ExcelParserConfig; any other type throws
        // ClassCastException and bean creation fails.
        ExcelParserConfig excelParserConfig = (ExcelParserConfig) YamlUtils.getConfigFromFile(excelConfigYaml);
        XSSFSheet xssfSheet = ExcelUtils.getSheetFromFile(excelParserConfig.getVspExcelFile(), excelParserConfig.getVspSheetName());
        SberbankDomainMapper sberbankDomainMapper = new SberbankDomainMapper(excelParserConfig);
        // A missing sheet only logs an error, and the mapper is still returned unfilled, so
        // startup goes on.
        if (xssfSheet != null){
            sberbankDomainMapper.fillMapFromSheet(xssfSheet);
        } else {
            logger.error("VSP dictionary does not exists");
        }
        return sberbankDomainMapper;
    }
}
