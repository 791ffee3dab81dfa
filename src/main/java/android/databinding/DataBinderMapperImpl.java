package android.databinding;

/**
 * The merged mapper that DataBindingUtil instantiates by this exact name. The build normally
 * generates it; here it hands on to the app's own mapper, which adds the library adapters' mapper
 * through collectDependencies.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.daldanor.azan.zikr.DataBinderMapperImpl());
    }
}
